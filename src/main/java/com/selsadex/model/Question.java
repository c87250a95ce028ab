package com.selsadex.model;

/**
 * A feedback question (the questions table).
 */
public class Question {
	public String questionId;
	public String question;
}
