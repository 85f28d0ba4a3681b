// Stand-in for the ad library's client: no ad network here, so it loads no ads
// and endAd stays false unless set.
package com.dexati.adclient;

import android.content.Context;

public class Dexati {
	public static boolean endAd;

	public static void initialize(Context context) {
	}
}
