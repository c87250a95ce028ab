package com.selsadex.xtremum;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.selsadex.Logger;

/**
 * Receives GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, with its
 * extras, to the running app's own GCMIntentService (package name + ".GCMIntentService"),
 * keeping the device awake while the service starts.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("GcmBroadcastReceiver", "DATA, push message for " + context.getPackageName());
		ComponentName service = new ComponentName(context.getPackageName(),
				context.getPackageName() + ".GCMIntentService");
		startWakefulService(context, intent.setComponent(service));
		setResultCode(Activity.RESULT_OK);
	}
}
