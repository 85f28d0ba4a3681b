/*
 * Plays through one launch of the app from start to finish and prints what it finds. It finds the
 * launcher activity from the package's launch intent and creates it. It then runs the service that
 * the activity requested and lists that service as running, so the screen comes up showing the
 * running state. Next it switches the screen off and on again with a three-second gap and looks
 * among the window manager's views for the lock. Screenshots of the screen and of the lock, if one
 * was shown, are written as PNG files under target/, a folder that must already exist.
 */
package com.dravilix.basketballlockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start: Robolectric plays the phone that runs the app. It asserts nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launch intent, which is why the cast is unchecked; the
		// run follows whatever the manifest marks as the launcher.
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// Only create() runs at this point, so the service can be running and listed before
		// onStart and onResume read that state.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch).create();

		// Android runs the service that the screen started and lists it as running
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric records the start request but does not run the service, so the test builds
		// it itself. startCommand passes flags 0 and start id 1.
		Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started)
				.create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = started.getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));

		Activity screen = controller.start().resume().visible().get();
		// Runs the tasks queued on the main looper, so layout and any posted work finish before
		// the label is read and the screen is drawn.
		shadowOf(app.getMainLooper()).idle();
		System.out.println("Button: " + ((Button) screen.findViewById(R.id.button_enable_disable)).getText());
		save(screen.getWindow().getDecorView(), "target/screen.png");

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Waiting three seconds between off and on matters: LockerServiceTest shows that an
		// immediate off/on cycle shows no lock.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(app.getMainLooper()).idle();
		View lock = null;
		// Scans every view added to the window manager and picks the one holding root_layout. If
		// more than one matches, the last one wins.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view.findViewById(R.id.root_layout) != null) {
				lock = view;
			}
		}
		System.out.println("Lock shown: " + (lock != null));
		if (lock != null) {
			save(lock, "target/lock.png");
		}
	}

	/**
	 * The bitmap takes the view's current size. A view with zero width or height makes
	 * createBitmap throw, and GraphicsMode NATIVE is what makes draw() paint real pixels.
	 */
	private static void save(View view, String path) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
