/*
 * Robolectric tests for two paths. The first is the boot broadcast, which starts LockerService
 * only when the "service_running" preference was saved as true. The second is
 * Utils.getScreenStatus, which maps the PowerManager's screen-on state to SCREEN_ON or SCREEN_OFF.
 */
package com.dravilix.basketballlockscreen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dravilix.basketballlockscreen.R;
import com.dravilix.basketballlockscreen.services.LockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootStartsTheLockOnlyWhenItWasSavedAsRunning() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		shadowOf(app.getMainLooper()).idle();
		// With no preference saved, the flag defaults to false, so the boot broadcast starts
		// nothing.
		assertNull(shadowOf(app).getNextStartedService());

		// commit() writes the value synchronously, so the flag is stored before the second boot
		// broadcast is sent.
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("service_running", true).commit();
		app.sendBroadcast(boot);
		shadowOf(app.getMainLooper()).idle();
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void screenStatusFollowsThePowerManager() {
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The shadow sets the screen state that getScreenStatus reads; each value is checked in
		// turn.
		shadowOf(power).setIsScreenOn(true);
		assertEquals(Utils.SCREEN_ON, Utils.getScreenStatus(app));
		shadowOf(power).setIsScreenOn(false);
		assertEquals(Utils.SCREEN_OFF, Utils.getScreenStatus(app));
	}
}
