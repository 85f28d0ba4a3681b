/*
 * Settings screen that lets the user turn the lock-screen service on or off, and keeps its button
 * label and a shared-preferences flag in step with whether that service is actually running.
 * Running state always comes from the activity manager's running-service list, not from a stored
 * value, so onCreate, onResume and the toggle each call isMyServiceRunning before acting. A static
 * first_time flag survives activity recreation within the process, so the unconditional start in
 * onCreate happens only on the first creation. The back key can be redirected to an ad end-wall
 * activity, and several handlers open store pages.
 */
package com.dravilix.basketballlockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.basketballlockscreen.services.LockerService;

public class ServiceScreen extends Activity {
	private Button buttonEnable;
	/**
	 * Static, so once any lifecycle path below clears it, it stays false for the rest of the
	 * process.
	 */
	private static boolean first_time = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Dexati.initialize(this);

		buttonEnable = findViewById(R.id.button_enable_disable);

		if (first_time) {

			// Starting the service before the running check means the first launch always finds it
			// running.
			Intent mIntent = new Intent(this, LockerService.class);
			startService(mIntent);
		}
		boolean is_on = isMyServiceRunning(LockerService.class);
		if (is_on) {
			buttonEnable.setText(getString(R.string.txt_disable));

			// Stopping and then starting restarts the service, so it runs its onDestroy and
			// onCreate again.
			Intent mIntent = new Intent(this, LockerService.class);
			stopService(mIntent);
			startService(mIntent);
			first_time = false;

		} else {
			buttonEnable.setText(getString(R.string.txt_enable));

			// A start followed at once by a stop leaves the service stopped, which matches the
			// Enable label set above.
			Intent mIntent = new Intent(this, LockerService.class);
			startService(mIntent);
			stopService(mIntent);
			first_time = false;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// When the ad library's endAd flag is set, back opens the end-wall activity and finishes
		// this one; otherwise the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (Dexati.endAd)) {

			startActivity(new Intent(ServiceScreen.this, EndWall.class));
			finish();
			consumed = true;
		} else
			consumed = super.onKeyDown(keyCode, event);

		return consumed;

	}

	@Override
	protected void onResume() {

		// Re-reads the live state on each resume, so the label and the stored service_running flag
		// reflect changes made while this screen was hidden.
		boolean is_on = isMyServiceRunning(LockerService.class);
		if (is_on) {
			buttonEnable.setText(getString(R.string.txt_disable));

			SharedPreferences settings = getSharedPreferences(
					getString(R.string.app_name), MODE_PRIVATE);
			settings.edit().putBoolean("service_running", true).commit();
			first_time = false;

		} else {
			buttonEnable.setText(getString(R.string.txt_enable));

			SharedPreferences settings = getSharedPreferences(
					getString(R.string.app_name), MODE_PRIVATE);
			settings.edit().putBoolean("service_running", false).commit();
			first_time = false;

		}

		super.onResume();
	}

	/**
	 * Walks every running service (limit Integer.MAX_VALUE) and compares fully qualified class
	 * names; an empty list yields false.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Toggle handler taking the tapped View: the live service state picks the branch, then the
	 * label, the service and the service_running preference are all switched to the opposite
	 * state.
	 */
	public void setEnableService(View v) {
		if (isMyServiceRunning(LockerService.class)) {

			SharedPreferences settings = getSharedPreferences(
					getString(R.string.app_name), MODE_PRIVATE);
			settings.edit().putBoolean("service_running", false).commit();

			buttonEnable.setText(getString(R.string.txt_enable));
			stopService(new Intent(this, LockerService.class));
			first_time = false;
		} else {
			buttonEnable.setText(getString(R.string.txt_disable));
			startService(new Intent(this, LockerService.class));
			first_time = false;
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.app_name), MODE_PRIVATE);
			settings.edit().putBoolean("service_running", true).commit();
			
		}

	}

	/**
	 * Each onAdN handler opens a fixed store page through a market URI; FLAG_ACTIVITY_NEW_TASK
	 * puts that page in its own task.
	 */
	public void onAd1(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.km.games.mazegame"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAd2(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.dexati.ultimateracer"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAd3(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.km.pimple.remover"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAd4(View v) {

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.dravilix.electricsparks.wallpaper"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAd5(View v) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=com.dexati.bearbaseball"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void onAd6(View v) {

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.dexati.helicopterpilot"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
