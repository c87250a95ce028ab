package com.selsadex.model;

import com.selsadex.controller.ApiRequestThread;

/**
 * Passes the raw response on through handleResponse, because parseAppointments is private.
 */
public final class AppointmentManager$1 implements ApiRequestThread.ResponseCallback {
	final AppointmentManager manager;

	public AppointmentManager$1(AppointmentManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onResponse(String s) {
		AppointmentManager.handleResponse(manager, s);
	}
}
