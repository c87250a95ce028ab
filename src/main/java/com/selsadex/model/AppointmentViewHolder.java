package com.selsadex.model;

public class AppointmentViewHolder implements java.io.Serializable {
}
