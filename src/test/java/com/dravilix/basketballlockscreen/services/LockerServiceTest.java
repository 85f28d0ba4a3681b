/*
 * Robolectric tests for LockerService, driven only by broadcasts sent to the application. Each
 * test builds the service with create() alone; the tests rely on that step to register its
 * receivers. The send helpers idle the main looper so the receivers run before any assertion. The
 * lock is checked through the views in the window manager, and its layout margins are checked
 * against the 320x470 default screen.
 */
package com.dravilix.basketballlockscreen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravilix.basketballlockscreen.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockerServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<LockerService> controller;

	@Before
	public void setUp() {
		// This static flag would otherwise carry a lock attached in an earlier test into the next
		// service, so it is reset before the service is built.
		LockerService.isViewAttachedOnWindow = false;
		controller = Robolectric.buildService(LockerService.class).create();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(app.getMainLooper()).idle();
	}

	private void send(String action) {
		send(new Intent(action));
	}

	private void phone(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private List<View> shown() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * Three seconds of looper time pass between off and on; the first test shows that an immediate
	 * on right after off shows no lock.
	 */
	private void screenOffAndOnAfterGrace() {
		send(Intent.ACTION_SCREEN_OFF);
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(Intent.ACTION_SCREEN_ON);
	}

	/**
	 * Reads a child's margins from the first view in the window manager, so a lock must already be
	 * shown.
	 */
	private RelativeLayout.LayoutParams place(int id) {
		return (RelativeLayout.LayoutParams) shown().get(0).findViewById(id).getLayoutParams();
	}

	/**
	 * Both the down time and the event time are now, meta state is 0, and the coordinates are
	 * given to the ball's own dispatch.
	 */
	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void screenOnShowsTheLockOnlyAfterTheGrace() {
		send(Intent.ACTION_SCREEN_OFF);
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(shown().isEmpty());

		screenOffAndOnAfterGrace();
		assertEquals(1, shown().size());
		// portrait figures on the 320x470 screen
		assertEquals(225 * 320 / 480, place(R.id.imageView_net).leftMargin);
		assertEquals(660 * 470 / 800, place(R.id.imageView_ball).topMargin);
	}

	@Test
	public void ballDroppedInTheNetUnlocksAndElsewhereGoesBack() {
		screenOffAndOnAfterGrace();
		View lock = shown().get(0);
		ImageView ball = lock.findViewById(R.id.imageView_ball);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ball.getLayoutParams();
		int left = p.leftMargin, top = p.topMargin;

		// A short drag of (20, -20) does not reach the net, so on release the ball returns to its
		// starting margins and the lock stays.
		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		touch(ball, MotionEvent.ACTION_MOVE, 20, -20);
		touch(ball, MotionEvent.ACTION_UP, 20, -20);
		assertEquals(left, p.leftMargin);
		assertEquals(top, p.topMargin);
		assertEquals(1, shown().size());

		touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
		// A drag of (180, -380) ends in the net. The net animation starts at once, but the lock
		// stays in the window until one more second of looper time has passed.
		touch(ball, MotionEvent.ACTION_MOVE, 180, -380);
		touch(ball, MotionEvent.ACTION_UP, 180, -380);
		ImageView net = lock.findViewById(R.id.imageView_net);
		assertTrue(((AnimationDrawable) net.getDrawable()).isRunning());
		assertEquals(1, shown().size());
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown().isEmpty());
	}

	@Test
	public void callsKeepTheLockAway() {
		screenOffAndOnAfterGrace();
		// A ringing call removes a lock that is already shown. While the call is off-hook, a full
		// screen cycle shows nothing, and only the idle state lets the lock return.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue(shown().isEmpty());

		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		screenOffAndOnAfterGrace();
		assertTrue(shown().isEmpty());

		phone(TelephonyManager.EXTRA_STATE_IDLE);
		screenOffAndOnAfterGrace();
		assertEquals(1, shown().size());
	}

	@Test
	@Config(qualifiers = "land")
	public void startedInLandscapeUsesTheLandscapeFigures() {
		screenOffAndOnAfterGrace();
		// In landscape the width is 470, scaled from 800: 647*470/800 = 304090/800, which integer
		// division cuts to 380.
		assertEquals(647 * 470 / 800, place(R.id.imageView_net).leftMargin);
	}

	@Test
	public void turningToLandscapeLaysTheLockOutAgain() {
		screenOffAndOnAfterGrace();
		// "+land" adds landscape to the current qualifiers, and then the new configuration is
		// handed to the service directly. There is still only one view afterwards, so the lock is
		// laid out again rather than added a second time.
		RuntimeEnvironment.setQualifiers("+land");
		controller.get().onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(1, shown().size());
		assertEquals(647 * 470 / 800, place(R.id.imageView_net).leftMargin);
	}

	@Test
	public void userActionShowsTheLock() {
		// The action string is used exactly as the service's receiver expects it.
		send("com.dexati.voicepassword.services.USER_ACTION");
		assertEquals(1, shown().size());
	}

	@Test
	public void destroyingTheServiceGivesTheSystemLockBack() {
		KeyguardManager.KeyguardLock lock = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		// The lock reads as disabled after create() alone; after destroy() it reads as enabled
		// again.
		assertFalse(shadowOf(lock).isEnabled());
		controller.destroy();
		assertTrue(shadowOf(lock).isEnabled());
	}
}
