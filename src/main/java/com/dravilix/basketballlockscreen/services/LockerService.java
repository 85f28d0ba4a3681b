/*
 * Background service that turns off the system keyguard and shows its own full-screen overlay
 * instead, which the user clears by dragging a ball into a hoop. On create or start it disables
 * the keyguard once and registers a single receiver for screen, phone-state and a custom
 * user-action broadcast. That receiver adds or removes the overlay, and the static
 * isViewAttachedOnWindow flag tracks whether the overlay is on screen. startLockScreen inflates
 * the overlay, sizes the net, ball and target area from fixed reference layouts, then attaches the
 * drag listener. A successful drop plays the net animation, moves the ball down through delayed
 * messages and removes the overlay one second later.
 */
package com.dravilix.basketballlockscreen.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravilix.basketballlockscreen.R;

@SuppressLint("NewApi")
public class LockerService extends Service {

	public static String PACKAGE_NAME;
	private WindowManager windowManager;
	Context mContext;
	private ImageView mImageViewNet, mImageViewBall;
	private AnimationDrawable mAnimationDrawable;
	private RelativeLayout layout;
	private WindowManager.LayoutParams params;
	public static boolean isViewAttachedOnWindow;
	private RelativeLayout.LayoutParams layoutParams;
	private View view;
	private int screenHeight;
	private int screenWidth;
	private int resultX, resultY, resultW, resultH;
	protected long startMillis;
	protected long endMillis;
	/**
	 * Time of the last screen-off seen while no overlay was showing; the screen-on handling
	 * measures against it.
	 */
	private long mSystemTimeLast = 0;
	protected static final long TWO_SECONDS = 2000;
	private int initialX;
	private int initialY;
	protected boolean isOutGoingCall;
	/**
	 * Milliseconds between successive one-pixel drop messages.
	 */
	int intervalTime = 2;
	private boolean isLandscape = false;
	/**
	 * Scaled ball height in pixels, set by setParamsForBall and added to resultH to get the drop
	 * length.
	 */
	int ballheight;
	private KeyguardManager.KeyguardLock mKeyguardLock;

	@Override
	public void onCreate() {
		
		isLandscape = isLandscapeMode(this);
		mSystemTimeLast = System.currentTimeMillis();
		registerReceiver();

		super.onCreate();
		
	}

	/**
	 * The non-null check makes this run only once, so repeated onStartCommand calls neither
	 * disable the keyguard again nor register the receiver twice.
	 */
	private void registerReceiver() {
		if (mKeyguardLock != null) {
			return;
		}
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock("IN");
		mKeyguardLock.disableKeyguard();
		IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// This custom action shows the overlay at once, without the two-second screen-on delay.
		mIntentFilter.addAction("com.dexati.voicepassword.services.USER_ACTION");

		registerReceiver(mBroadcastReceiver, mIntentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		registerReceiver();

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Stays true from ringing or off-hook until idle, and blocks the overlay from being shown
		// during a call.
		private boolean isCallComing;

		@Override
		public void onReceive(Context context, Intent intent) {
			mContext = context;

			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

				if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

					isCallComing = true;

					// Ringing removes an overlay that is showing, so the incoming-call screen can
					// be reached.
					if ((windowManager != null) && (view != null) && (isViewAttachedOnWindow)) {
						isViewAttachedOnWindow = false;
						// allow incoming calls send locker to sleep
						windowManager.removeView(view);

					}
				} else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

					isCallComing = false;

				} else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

					isCallComing = true;

				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Only screen-offs while unlocked refresh the timestamp; if the overlay was still
				// up, the older time remains, so the next screen-on usually passes the two-second
				// check.
				if (!isViewAttachedOnWindow) {
					mSystemTimeLast = System.currentTimeMillis();
				}
				if ((windowManager != null) && (view != null) && (isViewAttachedOnWindow)) {
					isViewAttachedOnWindow = false;
					try {
						windowManager.removeView(view);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				long mSystemTimeCurrent = System.currentTimeMillis();
				long difference = mSystemTimeCurrent - mSystemTimeLast;

				if (!isCallComing && !isViewAttachedOnWindow) {
					// Example: screen off at t and on again at t+1500 ms gives 1500, which is not
					// above 2000, so a quick off and on shows no overlay.
					if (difference > TWO_SECONDS) {
						startLockScreen(context);
						isViewAttachedOnWindow = true;

					}
				}

			} else if (intent.getAction().equals("com.dexati.voicepassword.services.USER_ACTION")) {

				if (!isCallComing && !isViewAttachedOnWindow) {
					startLockScreen(context);
					isViewAttachedOnWindow = true;

				}

			}

		}

	};
	// Moves the ball down by msg.what pixels per message
	private Handler handlerPositionChange = new Handler(new Handler.Callback() {

		// Each message adds msg.what pixels to the ball's top margin; ACTION_UP sends what=1, so
		// each message moves it one pixel.
		@Override
		public boolean handleMessage(Message msg) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mImageViewBall.getLayoutParams();
			p.topMargin = p.topMargin + msg.what;
			mImageViewBall.setLayoutParams(layoutParams);
			return true;
		}
	});

	private void startLockScreen(Context context) {

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// TYPE_SYSTEM_ERROR places the overlay above other windows; MATCH_PARENT on both axes with
		// a translucent pixel format covers the whole screen.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_lock, null);
		layout = view.findViewById(R.id.root_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The immersive sticky flags hide the status and navigation bars while the overlay is
			// shown.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		mImageViewNet = view.findViewById(R.id.imageView_net);

		mImageViewBall = view.findViewById(R.id.imageView_ball);

		// Reference coordinates live in an 800x480 landscape or 480x800 portrait design space, and
		// each setParams call scales them to the real screen. The screen metrics must be read
		// first, because all three calls use screenWidth and screenHeight.
		if (isLandscape) {// LANDSCAPE
			setParamsForNet(647, 0, 285, 340, 800, 480);
			setParamsForBall(74, 365, 98, 98, 800, 480);
			setParamsForResult(650, 0, 144, 74, 800, 480);
		} else {// Portrait
			setParamsForNet(225, 0, 285, 340, 480, 800);
			setParamsForBall(6, 660, 122, 122, 480, 800);
			setParamsForResult(230, 0, 225, 128, 480, 800);
		}

		// The flag is set here as well as by callers, so the rebuild in onConfigurationChanged
		// also marks the overlay as attached.
		windowManager.addView(view, params);
		isViewAttachedOnWindow = true;

		setTouchOnBall(mImageViewBall);

	}

	private void setTouchOnBall(final ImageView v) {
		v.setOnTouchListener(new View.OnTouchListener() {

			RelativeLayout.LayoutParams p;
			RelativeLayout.LayoutParams initParam;
			private float initialTouchX;
			private float initialTouchY;
			private int leftMargin;
			private int topMargin;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				// initialX/Y keep the ball's margins and initialTouchX/Y the raw finger position,
				// so MOVE can offset the ball by the distance the finger has travelled.
				case MotionEvent.ACTION_DOWN:
					p = (RelativeLayout.LayoutParams) v.getLayoutParams();
					initParam = (RelativeLayout.LayoutParams) v.getLayoutParams();
					initialX = p.leftMargin;
					initialY = p.topMargin;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:

					if (isViewPlacedCorrect(v) && windowManager != null) {

						// On a hit, the ball is snapped horizontally to a quarter of the target
						// width in from its left edge, and vertically to the last dragged top
						// margin.
						p.leftMargin = resultX + resultW / 4;
						p.topMargin = topMargin;
						v.setLayoutParams(p);

						if (mAnimationDrawable != null)
							mAnimationDrawable.stop();

						mImageViewNet.setImageResource(R.drawable.net_anim);
						mAnimationDrawable = (AnimationDrawable) mImageViewNet.getDrawable();
						mAnimationDrawable.start();

						// Queues resultH + ballheight messages at 0, 2, 4 ... ms. For example, on
						// a 1080x1920 portrait screen resultH = 307 and ballheight = 292, giving
						// 599 one-pixel steps spread over about 1.2 s.
						for (int i = 0; i < (resultH + ballheight); i++) {

							handlerPositionChange.sendEmptyMessageDelayed(1, i * intervalTime);

						}

						// Overlay removal is scheduled one second after the drop, separately from
						// the animation.
						mHandlerUnlockScreen.sendEmptyMessageDelayed(2, 1000);

					} else {

						// A miss puts the ball back where the drag started.
						initParam.leftMargin = initialX;
						initParam.topMargin = initialY;
						v.setLayoutParams(initParam);
						break;

					}

					break;

				case MotionEvent.ACTION_MOVE:
					leftMargin = initialX + (int) (event.getRawX() - initialTouchX);
					topMargin = initialY + (int) (event.getRawY() - initialTouchY);
					// Example: with screenWidth 1080 and ball width 274, leftMargin 0..805 is
					// accepted; positions off the screen are ignored, but the window layout is
					// still refreshed.
					if (((leftMargin < (screenWidth - p.width)) && (topMargin < (screenHeight - p.height))) && (leftMargin >= 0) && (topMargin >= 0)) {
						p.leftMargin = leftMargin;
						p.topMargin = topMargin;
						v.setLayoutParams(p);
					}
					windowManager.updateViewLayout(view, params);

					break;
				}
				return true;
			}

			private boolean isViewPlacedCorrect(View v) {
				// Hit test: the ball's centre must lie strictly inside the target rectangle set by
				// setParamsForResult, so a centre exactly on an edge counts as a miss.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
				int ballCenterX = layoutParams.leftMargin + (layoutParams.width / 2);
				int ballCenterY = layoutParams.topMargin + (layoutParams.height / 2);

				if ((ballCenterX > resultX) && (ballCenterX < (resultX + resultW)) && (ballCenterY > resultY) && (ballCenterY < (resultY + resultH))) {
					return true;
				}

				return false;

			}
		});
	}

	private Handler mHandlerUnlockScreen = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// There is nothing to remove if no overlay was ever built; a failed removal is logged,
			// and finally still clears the flag.
			if ((windowManager == null) || (view == null)) {
				return true;
			}
			try {
				windowManager.removeView(view);

			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} finally {

				isViewAttachedOnWindow = false;
			}
			return true;
		}
	});

	@Override
	public void onDestroy() {
		// Undoes registerReceiver: the receiver is unregistered and the system keyguard is
		// re-enabled.
		unregisterReceiver(mBroadcastReceiver);
		mKeyguardLock.reenableKeyguard();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In either orientation, an overlay that is showing is removed and rebuilt, so its layout
		// uses the matching reference coordinates.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			if (isViewAttachedOnWindow) {
				if ((windowManager != null) && (view != null) && (isViewAttachedOnWindow)) {
					windowManager.removeView(view);

				}
				startLockScreen(LockerService.this);

			}

		} else {
			isLandscape = false;

			if (isViewAttachedOnWindow) {
				if ((windowManager != null) && (view != null) && (isViewAttachedOnWindow)) {
					windowManager.removeView(view);

				}
				startLockScreen(LockerService.this);

			}

		}

	}

	/**
	 * Scales reference units by the screen size over the reference size; e.g. portrait net x=225
	 * on a 1080-wide screen gives 1080/480*225 = 506 px. Float division keeps the fraction until
	 * the final cast truncates it.
	 */
	public void setParamsForNet(int x, int y, int w, int h, float width, float height) {

		layoutParams = (RelativeLayout.LayoutParams) mImageViewNet.getLayoutParams();
		layoutParams.leftMargin = (int) (screenWidth / width * x);
		layoutParams.topMargin = y;
		layoutParams.width = (int) (screenWidth / width * w);
		layoutParams.height = (int) (screenHeight / height * h);

		mImageViewNet.setLayoutParams(layoutParams);

	}

	public void setParamsForBall(int x, int y, int w, int h, float width, float height) {

		layoutParams = (RelativeLayout.LayoutParams) mImageViewBall.getLayoutParams();
		layoutParams.leftMargin = (int) (screenWidth / width * x);
		layoutParams.topMargin = (int) (screenHeight / height * y);
		layoutParams.width = (int) (screenWidth / width * w);
		layoutParams.height = (int) (screenHeight / height * h);
		// Also stores the scaled height in ballheight for the drop loop.
		ballheight = layoutParams.height = (int) (screenHeight / height * h);
		mImageViewBall.setLayoutParams(layoutParams);

	}

	/**
	 * Stores only the scaled target rectangle used by the hit test and the snap position; no view
	 * is changed.
	 */
	public void setParamsForResult(int x, int y, int w, int h, float width, float height) {

		resultX = (int) (screenWidth / width * x);
		resultY = (int) (screenHeight / height * y);
		resultW = (int) (screenWidth / width * w);
		resultH = (int) (screenHeight / height * h);
		

	}

	/**
	 * True only for landscape; any other orientation value counts as portrait.
	 */
	private boolean isLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

}
