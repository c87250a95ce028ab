package com.selsadex.model;

public class FileCache {
}
