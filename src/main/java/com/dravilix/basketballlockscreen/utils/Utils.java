/*
 * Turns the device screen's on or off state into one of two integer codes.
 */
package com.dravilix.basketballlockscreen.utils;

import android.content.Context;
import android.os.PowerManager;

public class Utils {

	public static final int SCREEN_ON = 65;
	public static final int SCREEN_OFF = 1010;

	/**
	 * Queries PowerManager on every call and returns SCREEN_ON when the screen reports on,
	 * otherwise SCREEN_OFF.
	 */
	public static  int getScreenStatus(Context context) {
		int screenStatus;
		PowerManager powerMgr = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerMgr.isScreenOn();
		if (isScreenOn) {
			screenStatus = SCREEN_ON;
		} else {
			screenStatus = SCREEN_OFF;
		}
		return screenStatus;

	}

}
