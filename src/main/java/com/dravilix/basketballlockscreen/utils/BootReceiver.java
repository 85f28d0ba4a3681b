/*
 * Starts LockerService again when a broadcast arrives, but only if a saved preferences flag marks
 * it as running.
 */
package com.dravilix.basketballlockscreen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dravilix.basketballlockscreen.R;
import com.dravilix.basketballlockscreen.services.LockerService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// The preferences file is named by the app_name string, so the flag must be written to a
		// file with that same name.
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		boolean isRunning = prefs.getBoolean("service_running", false);
		if (isRunning) {
			Intent serviceIntent = new Intent(context, LockerService.class);
			context.startService(serviceIntent);
		}
	}
}
