/*
 * Robolectric tests for the ServiceScreen activity. Each test opens the screen through the app's
 * launcher intent and then checks four things: the LockerService start and stop requests, the
 * button label, the saved "service_running" preference, and the activities the screen launches.
 * What the screen reports depends on state the tests set from outside: the ActivityManager
 * shadow's running-service list, set through setRunning, and the static Dexati.endAd. The
 * application shadow keeps queues of started and stopped services, and a test must drain the
 * entries it does not want before it asserts.
 */
package com.dravilix.basketballlockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.basketballlockscreen.services.LockerService;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceScreenTest {
	/**
	 * Robolectric gives each test a fresh application, and every helper below reads its shadows
	 * and preferences through this field.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// endAd is a static field, so it is reset after each test; otherwise the true set in the
		// back-key test could reach tests that run later.
		Dexati.endAd = false;
	}

	/**
	 * Makes the faked ActivityManager list one LockerService entry when running is true, or
	 * nothing at all when it is false. The assertions below show that the screen reads this list
	 * to decide whether the lock is on.
	 */
	private void setRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, LockerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? List.of(info) : Collections.emptyList());
	}

	/**
	 * Opening through the launcher intent goes through whichever activity the manifest marks for
	 * launch. setup() then runs create, start, postCreate, resume and visible in that order.
	 */
	private ServiceScreen open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(ServiceScreen.class, launch).setup().get();
	}

	private Button button(ServiceScreen screen) {
		return screen.findViewById(R.id.button_enable_disable);
	}

	/**
	 * Reads the preferences file named by the app_name string. A missing key defaults to false, so
	 * a flag that was never saved counts as not running.
	 */
	private boolean saved() {
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("service_running", false);
	}

	@Test
	public void openingStartsTheLockAndShowsItsState() {
		ServiceScreen screen = open();
		// Opening requests LockerService even though the running list is still empty, which is why
		// the label on the next line still offers to enable.
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.txt_enable), button(screen).getText().toString());

		// The running list is set before the second open(), so that screen reads it during setup
		// and both shows the disable label and saves true.
		setRunning(true);
		assertEquals(app.getString(R.string.txt_disable), button(open()).getText().toString());
		assertTrue(saved());
	}

	@Test
	public void buttonTurnsTheLockOnAndOff() {
		ServiceScreen screen = open();
		// Clears the start made by opening, so the next poll returns only the start caused by the
		// click.
		shadowOf(app).clearStartedServices();
		button(screen).performClick();
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.txt_disable), button(screen).getText().toString());
		assertTrue(saved());

		// Here the list changes after the screen is already open, so the click reads the running
		// state at click time and takes the stop branch.
		setRunning(true);
		shadowOf(app).getNextStoppedService(); // the stop that opening made
		button(screen).performClick();
		// This poll now returns the stop caused by the click, because the stop from opening was
		// drained just above.
		assertEquals(LockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.txt_enable), button(screen).getText().toString());
		assertFalse(saved());
	}

	@Test
	public void backKeyShowsTheEndWallOnlyWhenAnAdIsDue() {
		ServiceScreen screen = open();
		// With endAd false, the back key is still consumed (the call returns true), but no
		// activity starts and the screen does not finish.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());

		Dexati.endAd = true;
		// With endAd true, the same key starts EndWall and finishes the screen.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(EndWall.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void promotionButtonsOpenTheirStorePages() {
		// These are the expected store ids, in layout order, for the children that follow the
		// first child of the button's parent.
		String[] ids = { "com.km.games.mazegame", "com.dexati.ultimateracer", "com.km.pimple.remover",
				"com.dravilix.electricsparks.wallpaper", "com.dexati.bearbaseball", "com.dexati.helicopterpilot" };
		ServiceScreen screen = open();
		ViewGroup root = (ViewGroup) button(screen).getParent();
		for (int i = 0; i < ids.length; i++) {
			// Children are read from index 1, so the first child is never clicked; ids[0] pairs
			// with child 1, ids[1] with child 2, and so on.
			root.getChildAt(i + 1).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=" + ids[i], intent.getDataString());
			// assertEquals compares the whole flag set, so the test fails if any flag other than
			// FLAG_ACTIVITY_NEW_TASK is added.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		}
	}
}
