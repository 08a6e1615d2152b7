/*
 * Runs the main timer screen: the user drags a handle down the screen to pick a countdown length,
 * or to the very top for count-up, and drags the time text down to pause, resume or silence an
 * alert. A single status code, changed only through setTimeStatus, decides which views show and
 * when ServiceTimer is told about a new state. TimerReceiver takes the service's broadcasts of
 * remaining seconds back into curTimer, the text and the handle, and starts the alert when a
 * countdown reaches zero. Positions depend on centerY and the curve constants, which calcLayout
 * fills only after the container has its first size. Saved timers come from the database through
 * background CallbackTask loaders into a drawer list, and help hints are shown one step at a time
 * from a five-digit code kept in TimerPrefs.
 */
package net.renretix.timer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.renretix.timer.CallbackTask.TaskCallback;
import net.renretix.timer.db.DbManager;
import net.renretix.timer.db.TimerColumns;
import net.renretix.timer.db.TimerDao;
import net.renretix.timer.helper.WakeUpScheduler;
import net.renretix.timer.widget.ClockMask;
import net.renretix.timer.widget.HelpHintView;
import net.renretix.timer.widget.ShadeBg;

public class AcMain extends Activity {

	private DrawerLayout drawer;

	private RelativeLayout timerContainer = null;
	private TextView bigTimeText, smallTimeText, timeText;
	private ShadeBg shadeBg;
	private ClockMask clockMask;
	private ImageView waveImage = null;
	private FrameLayout waveContainer = null;
	private LinearLayout handleView = null;
	private RelativeLayout touchPoint, rulerLine;
	private RelativeLayout waterDrop;
	private TextView tipText;

	private FrameLayout.LayoutParams waveParams;
	private RelativeLayout.LayoutParams handleParams, timeParams,
			tipParams, rulerParams, touchParams;
	private RelativeLayout.LayoutParams waveContainerParams;

	/**
	 * These are read from timerContainer's size in calcLayout, not from the display, and stay 0
	 * until the first layout pass has run.
	 */
	private int screenWidth = 0, screenHeight = 0, centerY = 0; // Points
	private int bigTextSize, smallTextSize; // Pixels
	/**
	 * Measured from handleView and waveImage in calcLayout; updateHandleLayout and the help tips
	 * use them to clamp and place views.
	 */
	private int handleWidth, handleHeight, waveHeight; // Pixels

	// y=a*x+b/x, x from 0 to screenheight, y from maxMinutes to minMinutes
	// a<0
	private float curveA, curveB; // calc cache

	// 1 reset, 2 drag, 3 pause, 4 timing, 5 alerting, 6 setting
	private int timerStatus;
	/**
	 * Status saved when a touch starts, so the end of the gesture can return to it or pick the
	 * next status from it.
	 */
	private int prevStatus;
	/**
	 * Set during a time-text drag once the text sits more than 20 px below its resting top; it
	 * then stays true until the next touch down.
	 */
	private boolean draggedUp;
	private int curTimer; // Seconds
	/**
	 * Every handler reads this together with timerStatus; onDragPosition switches it to 1 when the
	 * finger reaches the top and back to 2 below that.
	 */
	private int timerMode; // 1 count up, 2 count down

	private TranslateAnimation moveAnim;
	private AnimationSet rippleAnim;
	private AlphaAnimation fadeInAnim, blinkAnim;

	// Sound
	private SoundPool soundPool;
	/**
	 * Six sample ids filled by SoundLoader on a background task; the ripple listener picks one at
	 * random, and an id of -1 is skipped.
	 */
	private int[] waterdropSoundIds;
	/**
	 * Re-read from preferences on every onResume, so a change in settings applies when the screen
	 * returns.
	 */
	private boolean soundsOn = false;

	// Alert
	private Timer alertTimer = null;
	private AlertTask alertTask = null;
	/**
	 * Ticks counted since beginAlert; the handler stops the alert once this reaches alertMaxCount.
	 */
	private int alertCount = 0;
	private boolean soundEnabled, vibrateEnabled;
	private int alertMaxCount = 0;
	/**
	 * True from beginAlert until the alert runs out or cancelAlert runs; cancelAlert does nothing
	 * while it is false.
	 */
	private boolean alerting = false;
	private Vibrator vibrator;
	private int alertSoundId;
	private SoundPool alertSoundPool;
	/**
	 * Starts at 0 and grows by 0.07 per tick until it reaches 1.0 or more, so after 15 ticks it is
	 * about 1.05 and stays there.
	 */
	private float alertVolume;

	// Broadcast receiver
	private TimerReceiver timerReceiver;

	private Context activity;

	// Help tips
	private int helpStepsShown = 0; // 0~5

	// Animation listener
	private Animation.AnimationListener soundCompletionListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		// The ripple's move animation repeats every 2000 ms, so one random drop sound plays per
		// ripple. Volume is random but held to 0.2..0.8 (e.g. 0.93 becomes 0.8, 0.1 becomes 0.2),
		// and the index is 0..5 because Math.random() is below 1.
		@Override
		public void onAnimationRepeat(Animation animation) {
			if (soundsOn) {
				float volume = (float) Math.random();
				int soundIndex = (int) (Math.random() * 6);
				if (waterdropSoundIds[soundIndex] != -1) {
					soundPool.play(waterdropSoundIds[soundIndex],
							Math.max(Math.min(0.8f, volume), 0.2f),
							Math.max(Math.min(0.8f, volume), 0.2f), 100, 0,
							1);
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};

	// Listeners
	private View.OnTouchListener handleTouchListener = new View.OnTouchListener() {

		// Returning true for every event keeps the handle as the target of the whole gesture, so
		// MOVE and UP arrive here after DOWN.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// vibrate
				try {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(30);
				} catch (Exception e) {
				}

				// stop a running alert
				cancelAlert();

				// set status and layout
				prevStatus = timerStatus;
				// Status 6 marks a touch with no value change yet; onDragPosition moves it to 2
				// only when the mode or seconds change.
				setTimeStatus(6);
				timeText.setVisibility(View.VISIBLE);
				timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
				timeText.setTextColor(Color.WHITE);
				// Raw screen coordinates are used as margins inside the container. The text sits
				// left of the finger by the small sample's width plus 70 px, floored at 0 so it
				// never leaves the left edge.
				int timeTvX = Math.max((int) event.getRawX()
						- smallTimeText.getWidth() - 70, 0);
				timeParams = (RelativeLayout.LayoutParams) timeText
						.getLayoutParams();
				timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
						RelativeLayout.TRUE);
				timeParams.setMargins(timeTvX,
						(int) event.getRawY() - smallTimeText.getHeight() / 2,
						0, 0);
				timeText.setLayoutParams(timeParams);

				// set drag layouts
				rulerLine.setVisibility(View.VISIBLE);
				touchPoint.setVisibility(View.VISIBLE);
				rulerParams = (RelativeLayout.LayoutParams) rulerLine
						.getLayoutParams();
				touchParams = (RelativeLayout.LayoutParams) touchPoint
						.getLayoutParams();
				rulerParams.setMargins(0, (int) event.getRawY(), 0, 0);
				// The touch point is centred on the finger but pulled back so its right edge never
				// passes screenWidth.
				int touchX = (int) event.getRawX() - touchPoint.getWidth() / 2;
				touchX = Math.min(screenWidth - touchPoint.getWidth(), touchX);
				touchParams.setMargins(touchX, (int) event.getRawY()
						- touchPoint.getHeight() / 2, 0, 0);
				rulerLine.setLayoutParams(rulerParams);
				touchPoint.setLayoutParams(touchParams);
				break;

			case MotionEvent.ACTION_MOVE:
				onDragPosition(event.getRawX(), event.getRawY());
				break;

			case MotionEvent.ACTION_UP:
				// Still status 6 means the finger moved without changing the value, so the screen
				// returns to what it showed before the touch.
				if (timerStatus == 6) {
					setTimeStatus(prevStatus);
				} else {
					// A changed countdown starts timing unless it was dragged down to 0, which
					// resets; count-up always starts timing. setTimeStatus(4) starts the service
					// here because the status was 2, not 4.
					if (timerMode == 2) {
						if (curTimer > 0) {
							setTimeStatus(4);
						} else {
							setTimeStatus(1);
						}
					} else if (timerMode == 1) {
						setTimeStatus(4);
						// Rewrites the text with status 4 so a count-up at 0 shows 00:00 instead
						// of the +∞ shown while dragging.
						timeText.setText(formatTime(curTimer, timerMode, 4));
					}
				}
				scheduleTipCheck();
				break;
			}

			return true;
		}
	};

	private View.OnTouchListener timeTouchListener = new View.OnTouchListener() {

		// Per-gesture state: minTop is the resting top of the time text (centerY / 4), and
		// lastRawY is the last finger y used to move the text by deltas.
		private int minTop = 0;
		private int lastRawY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				cancelAlert();
				timeParams = (RelativeLayout.LayoutParams) timeText
						.getLayoutParams();
				minTop = centerY / 4;
				lastRawY = (int) event.getRawY();
				// A second touch that lands while the return animation is still running finds
				// status 6; keeping the old prevStatus makes the gesture act on the real timer
				// state.
				if (timerStatus != 6) {
					prevStatus = timerStatus;
				}
				draggedUp = false;

				setTimeStatus(6);
				timeText.setTextColor(0xFFFFFF99);

				if (prevStatus == 4) {
					// stoptime
					tipText.setVisibility(View.VISIBLE);
					tipText.setText(getResources().getString(
							R.string.fg_tip_pulldown_stop_time));
					tipParams = (RelativeLayout.LayoutParams) tipText
							.getLayoutParams();
					// The tip is centred over the big text using the sample view's width, because
					// timeText itself may be mid-animation, and it sits one tip height above the
					// text.
					tipParams.setMargins(timeParams.leftMargin
							+ bigTimeText.getWidth() / 2 - tipText.getWidth()
							/ 2, timeParams.topMargin - tipText.getHeight(), 0,
							0);
					tipText.setLayoutParams(tipParams);
				} else if (prevStatus == 3) {
					// resume
					tipText.setVisibility(View.VISIBLE);
					tipText.setText(getResources().getString(
							R.string.fg_tip_pulldown_resume_time));
					tipParams = (RelativeLayout.LayoutParams) tipText
							.getLayoutParams();
					tipParams.setMargins(timeParams.leftMargin
							+ bigTimeText.getWidth() / 2 - tipText.getWidth()
							/ 2, timeParams.topMargin - tipText.getHeight(), 0,
							0);
					tipText.setLayoutParams(tipParams);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// The new top is the old view top plus the finger's movement since the last event,
				// floored at 0; only the vertical margin changes, so the horizontal left margin is
				// reset to 0.
				int top = (int) event.getRawY() - lastRawY + v.getTop();
				top = top >= 0 ? top : 0;
				timeParams = (RelativeLayout.LayoutParams) timeText
						.getLayoutParams();
				timeParams.setMargins(0, top, 0, 0);
				timeText.setLayoutParams(timeParams);

				tipParams = (RelativeLayout.LayoutParams) tipText
						.getLayoutParams();
				tipParams.setMargins(0, timeParams.topMargin
						- tipText.getHeight(), 0, 0);
				tipText.setLayoutParams(tipParams);

				lastRawY = (int) event.getRawY();

				// Example: centerY 1000 gives minTop 250, so a top of 271 or more marks the drag
				// as far enough to act on.
				if (top - minTop > 20) {
					draggedUp = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				timeParams = (RelativeLayout.LayoutParams) timeText
						.getLayoutParams();
				timeText.setTextColor(0xFFFFFFFF);
				int upSpace = centerY / 4 - timeParams.topMargin;

				tipText.setVisibility(View.INVISIBLE);
				// The text springs back to centerY / 4 over 500 ms with an overshoot; the status
				// only changes in touchEndAnimListener when this ends, so status stays 6 during
				// the spring.
				ValueAnimator animMove = ValueAnimator.ofInt(
						timeParams.topMargin, centerY / 4);
				animMove.setDuration(500);
				animMove.setInterpolator(new OvershootInterpolator());
				animMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {

						int marginTop = (Integer) animation.getAnimatedValue();
						timeParams = (RelativeLayout.LayoutParams) timeText
								.getLayoutParams();
						timeParams.setMargins(0, marginTop, 0, 0);
						timeText.setLayoutParams(timeParams);
					}
				});

				animMove.addListener(touchEndAnimListener);
				animMove.start();
				break;

			default:
				break;
			}

			return true;
		}
	};

	private Animator.AnimatorListener touchEndAnimListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// A drag far enough flips timing to pause and pause to timing, and turns an alert into
			// reset; any other case, or a short drag, restores the earlier status. Restoring 4
			// from status 6 sends the timer to the service again, since setTimeStatus compares
			// with the current status 6.
			timeText.clearAnimation();
			if (draggedUp) {
				if (prevStatus == 4) {
					setTimeStatus(3);
				} else if (prevStatus == 3) {
					setTimeStatus(4);
				} else if (prevStatus == 5) {
					setTimeStatus(1);
				} else {
					setTimeStatus(prevStatus);
				}
			} else {
				setTimeStatus(prevStatus);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// All four flags let the screen show over the lock screen and wake the display; only
		// keep-screen-on depends on the preference.
		boolean keepScreenOn = TimerPrefs.isKeepScreenOn(activity);
		if (keepScreenOn) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
        WakeUpScheduler.setStatusBarTint(this);
		setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float offset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
		// initViews must run before initNavigation's views are used by touch, and navigationView
		// is set by initNavigation before onBackPressed or the list button can reach it.
		initViews();
        initNavigation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onResume; the water drop pool built by SoundLoader is
		// released here too.
		unregisterReceiver(timerReceiver);
		if (soundPool != null) {
			soundPool.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only refreshes soundsOn; the pool itself is built once in initViews.
		new SoundStateLoader().executeTask(0);

		// Type 4 is passed to ServiceTimer, and its replies arrive through the receiver registered
		// on the next line.
		ServiceTimer.startServiceWithType(activity, 4);

		registerTimerReceiver();

        loadTimerList();
        refreshClock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops sound, vibration and the tick timer when the screen is no longer visible; the
		// service is not told about it here.
		cancelAlert();
	}

    @Override
    public void onBackPressed() {
        // The drawer is closed first so Back only leaves the screen when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(navigationView);
        } else {
            super.onBackPressed();
        }
    }

	/******************************************************************/

	private String formatTime(int secondsTimer, int mode, int status) {

		// Returns "MM:SS" and writes the same text into both sample views so their widths match
		// what is shown. Minutes are not capped: 3725 s gives 62:05 and 6005 s gives 100:05, since
		// "00" only pads to at least two digits. Count-up at 0 while dragging (status 2) returns
		// "+∞" but the samples still get 00:00; any other mode returns an empty string and leaves
		// the samples alone.
		String timerText = "";
		int second = secondsTimer % 60;
		int minute = (secondsTimer - second) / 60;
		DecimalFormat dcmFmt = new DecimalFormat("00");

		if (mode == 2) {
			timerText = dcmFmt.format(minute) + ":" + dcmFmt.format(second);
			bigTimeText.setText(timerText);
			smallTimeText.setText(timerText);
		} else if (mode == 1) {
			if (secondsTimer == 0 && status == 2) {
				timerText = "+\u221E";
				bigTimeText.setText("00:00");
				smallTimeText.setText("00:00");
			} else {
				timerText = dcmFmt.format(minute) + ":"
						+ dcmFmt.format(second);
				bigTimeText.setText(timerText);
				smallTimeText.setText(timerText);
			}
		}

		return timerText;
	}

	private void updateHandleLayout(float hy) {
		// hy is clamped to handleHeight / 2 .. centerY, the same range onDragPosition uses.
		hy = hy >= handleHeight / 2 ? hy : handleHeight / 2;
		hy = hy > centerY ? centerY : hy;
		int intHy = (int) hy;
		// Width is linear in hy: screenWidth at centerY / 2 and handleWidth at centerY, then
		// capped at screenWidth above centerY / 2. Example: screenWidth 1080, handleWidth 600,
		// centerY 1000, hy 750 gives -480 * 250 / 500 + 1080 = 840.
		float wr = (handleWidth - screenWidth) * (hy - centerY / 2)
				/ (centerY - centerY / 2) + screenWidth;
		wr = Math.min(screenWidth, wr);

		// Set handleParams and waveParams
		handleParams = (RelativeLayout.LayoutParams) handleView
				.getLayoutParams();
		handleParams.width = (int) wr;
		handleParams.setMargins(0, (int) hy - handleHeight / 2, 0, 0);
		handleView.setLayoutParams(handleParams);
		waveContainerParams = (RelativeLayout.LayoutParams) waveContainer
				.getLayoutParams();
		if (timerMode == 2) {
			// In countdown the wave keeps its full height above 0.7 * centerY and shrinks linearly
			// to 5 px at centerY. Example: waveHeight 100, centerY 1000, hy 850 gives 100 - 95 /
			// 300 * 150 = 52.5, stored as 52.
			float splitY = 0.7f * centerY;
			float waveHt = hy > splitY ? (waveHeight + (5 - waveHeight)
					/ (centerY - splitY) * (hy - splitY)) : waveHeight;
			waveParams = (FrameLayout.LayoutParams) waveImage
					.getLayoutParams();
			waveParams.height = (int) waveHt;
			waveImage.setLayoutParams(waveParams);
			waveContainerParams.height = (int) waveHt;
			// The wave container sits directly above the handle's centre line, so its bottom edge
			// follows the finger.
			waveContainerParams.setMargins(0, intHy - (int) waveHt, 0, 0);
		} else {
			// Count-up collapses the wave container to zero height at the top of the screen.
			waveContainerParams.setMargins(0, 0, 0, 0);
			waveContainerParams.height = 0;
		}
		waveContainer.setLayoutParams(waveContainerParams);
	} // updateHandleLayout()

	private void onDragPosition(float hx, float hy) {
		int calcTimer = curTimer;
		int calcMode = timerMode;

		// At or above half the handle's height the drag means count-up at 0; below centerY the
		// value is held at the bottom of the range.
		if (hy <= handleHeight / 2) {
			calcMode = 1;
			hy = handleHeight / 2;
		} else if (hy > centerY) {
			calcMode = 2;
			hy = centerY;
		} else {
			calcMode = 2;
		}
		int intHy = (int) hy;

		// Calc the time
		float time = curveA * hy + curveB / hy;
		int precision = 0;
		// Step size in minutes: 1 up to 10, 5 above 10 up to below 60, and 10 from 60 on. At
		// exactly 10 the first check sets 1 and the second leaves it; at exactly 60 the third sets
		// 10.
		if (time <= 10) {
			precision = 1;
		}
		precision = time > 10 && time <= 60 ? 5 : precision;
		precision = time >= 60 ? 10 : precision;

		if (calcMode == 2) {
			// Only change when the value moved by at least one precision step
			if (Math.abs(Math.round(time) - calcTimer / 60) >= precision) {
				// Snaps to whole steps but only after the rounded minutes move a full step away
				// from the current value. Example: current 1200 s (20 min), time 23.4 with step 5:
				// |23 - 20| = 3, so it stays; time 27.6 gives |28 - 20| = 8, and round(5.52) = 6,
				// so 6 * 5 * 60 = 1800 s.
				calcTimer = Math.round(time / precision) * precision * 60;
			}
		} else if (calcMode == 1) {
			calcTimer = 0;
		}

		// Set timeText
		timeText.setText(formatTime(calcTimer, calcMode, 2));

		// Same placement rule as on touch down, so the text keeps beside the finger at the snapped
		// height.
		int timeTvX = Math.max((int) hx - smallTimeText.getWidth() - 70, 0);
		timeParams = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
		timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		timeParams.setMargins(timeTvX,
				intHy - smallTimeText.getHeight() / 2, 0, 0);
		timeText.setLayoutParams(timeParams);

		rulerParams = (RelativeLayout.LayoutParams) rulerLine.getLayoutParams();
		touchParams = (RelativeLayout.LayoutParams) touchPoint
				.getLayoutParams();
		rulerParams.setMargins(0, (int) hy, 0, 0);
		int touchX = (int) hx - touchPoint.getWidth() / 2;
		touchX = Math.min(touchX, screenWidth - touchPoint.getWidth());
		touchParams.setMargins(touchX, (int) hy - touchPoint.getHeight() / 2,
				0, 0);
		rulerLine.setLayoutParams(rulerParams);
		touchPoint.setLayoutParams(touchParams);

		// The first real change moves status 6 to 2, which is how ACTION_UP tells a drag that
		// changed the value from a touch that did not.
		if ((timerMode != calcMode) || (curTimer != calcTimer)) {
			if (timerStatus != 2) {
				setTimeStatus(2);
			}

			timerMode = calcMode;
			curTimer = calcTimer;
		}
		updateHandleLayout(hy);
	}// onDragPosition()

	/******************************************************************/

	private void showHelpTip(int screenWidth, int screenHeight,
			int dstPointX, int dstPointY, boolean showArrowUp, boolean showArrowDown,
			boolean strechArrow, String descText) {
		// A new hint view is added to the container for each tip; HelpHintView does the drawing
		// from the target point and arrow flags.
		HelpHintView helpHint = new HelpHintView(activity);
		timerContainer.addView(helpHint);
		helpHint.showHint(screenWidth, screenHeight, dstPointX, dstPointY,
				showArrowUp, showArrowDown, strechArrow, descText);

	}

	private void registerTimerReceiver() {
		// Unregistering the previous receiver first stops a second onResume from leaving two
		// receivers that both react to each broadcast.
		if (timerReceiver != null) {
			unregisterReceiver(timerReceiver);
		}
		timerReceiver = new TimerReceiver();
		IntentFilter filter = new IntentFilter();
		// Only this action reaches TimerReceiver.
		filter.addAction("net.renretix.eztimer.updatetimeaction");
		registerReceiver(timerReceiver, filter);
	}

	public void startTimer(int seconds) {
		// Passing through status 2 first lets setTimeStatus tell the service when a timing or
		// paused timer is replaced, and makes the later setTimeStatus(4) start the service with
		// the new length.
		curTimer = seconds;
		setTimeStatus(2);
		timerMode = 2;
		timeText.setText(formatTime(curTimer, timerMode, 4));
		timeText.setVisibility(View.VISIBLE);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
		timeParams = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
		// Centred by hand from the big sample's width, which formatTime just updated with the new
		// text.
		timeParams.setMargins((screenWidth - bigTimeText.getWidth()) / 2,
				centerY / 4, 0, 0);
		timeText.setLayoutParams(timeParams);
		updateTimeDisplay(curTimer);
		setTimeStatus(4);
	}

	/**
	 * Each case lays out the views for one status and may call ServiceTimer; timerStatus is only
	 * assigned at the end, so every case compares against the status being left.
	 */
	private void setTimeStatus(int status) {
		Log.d("ICYS", "AcMain,setTimeStatus:" + status);
		switch (status) {

		case 1: // reset
			timeText.clearAnimation();
			// formatTime is called with status 4, so a count-up at 0 shows 00:00 here, not +∞.
			timeText.setText(formatTime(0, timerMode, 4));
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			timeText.setTextColor(0xFFFFFFFF);
			timeParams = (RelativeLayout.LayoutParams) timeText
					.getLayoutParams();
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			timeParams.setMargins(0, centerY / 4, 0, 0);
			timeText.setLayoutParams(timeParams);

			tipText.setVisibility(View.INVISIBLE);

			handleParams = (RelativeLayout.LayoutParams) handleView
					.getLayoutParams();
			// The handle rests centred on centerY, and the full-height wave container sits just
			// above it.
			handleParams.setMargins(0, centerY - handleView.getHeight() / 2, 0,
					0);
			handleView.setLayoutParams(handleParams);

			waveParams = (FrameLayout.LayoutParams) waveImage
					.getLayoutParams();
			waveParams.height = waveHeight;
			waveImage.setLayoutParams(waveParams);
			waveContainerParams = (RelativeLayout.LayoutParams) waveContainer
					.getLayoutParams();
			waveContainerParams.setMargins(0, centerY - waveHeight, 0, 0);
			waveContainerParams.height = waveHeight;
			waveContainer.setLayoutParams(waveContainerParams);
			waveContainer.setVisibility(View.VISIBLE);
			touchPoint.setVisibility(View.INVISIBLE);
			rulerLine.setVisibility(View.INVISIBLE);
			waterDrop.clearAnimation();
			waterDrop.setVisibility(View.INVISIBLE);
			
			scheduleTipCheck();

			break;

		case 2: // drag
			timeText.clearAnimation();
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
			timeText.setTextColor(Color.WHITE);

			tipText.setVisibility(View.INVISIBLE);
			waveContainer.setVisibility(View.VISIBLE);
			touchPoint.setVisibility(View.VISIBLE);
			rulerLine.setVisibility(View.VISIBLE);
			waterDrop.clearAnimation();
			waterDrop.setVisibility(View.INVISIBLE);
			
			// The service is only told about a drag when the timer being replaced was timing or
			// paused, either now or just before the touch.
			if (timerStatus == 4
					|| timerStatus == 3
					|| prevStatus == 3
					|| prevStatus == 4) {
				ServiceTimer.startServiceWithState(activity, 1, status);
			}
			break;

		case 4: // timing
			timeText.clearAnimation();
			timeText.setText(formatTime(curTimer, timerMode, status));
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			timeText.setTextColor(Color.WHITE);
			timeParams = (RelativeLayout.LayoutParams) timeText
					.getLayoutParams();
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			timeParams.setMargins(0, centerY / 4, 0, 0);
			timeText.setLayoutParams(timeParams);
			// fadeInAnim dips the text to 0.2 alpha once and back, marking the start of timing.
			timeText.startAnimation(fadeInAnim);
			tipText.setVisibility(View.INVISIBLE);
			waveContainer.setVisibility(View.VISIBLE);
			touchPoint.setVisibility(View.INVISIBLE);
			rulerLine.setVisibility(View.INVISIBLE);
			waterDrop.setVisibility(View.VISIBLE);
			waterDrop.startAnimation(rippleAnim);

			Log.d("ICYS",
					"in setTimerStatus: curTimerStatus:" + timerStatus
							+ ",equals TimerStatus_Timing:"
							+ (timerStatus == 4));
			// Skipped when already timing, so the receiver can set status 4 first and redraw
			// without sending the timer back to the service.
			if (timerStatus != 4) {
				ServiceTimer.startServiceWithTimer(activity, 1, status,
						timerMode, curTimer);
			}
			break;
			
		case 3: // pause
			timeText.clearAnimation();
			timeText.setText(formatTime(curTimer, timerMode, status));
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			timeText.setTextColor(Color.WHITE);
			timeParams = (RelativeLayout.LayoutParams) timeText
					.getLayoutParams();
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			timeParams.setMargins(0, centerY / 4, 0, 0);
			timeText.setLayoutParams(timeParams);
			
			// blinkAnim pulses 1 to 0.3 and back every 1.5 s for as long as the pause lasts.
			timeText.startAnimation(blinkAnim);
			tipText.setVisibility(View.INVISIBLE);
			waveContainer.setVisibility(View.VISIBLE);
			
			touchPoint.setVisibility(View.INVISIBLE);
			rulerLine.setVisibility(View.INVISIBLE);
			waterDrop.clearAnimation();
			waterDrop.setVisibility(View.INVISIBLE);
			
			if (timerStatus != 3) {
				ServiceTimer.startServiceWithTimer(activity, 1, status,
						timerMode, curTimer);
			}
			break;

		case 5: // alerting

			timeText.clearAnimation();
			timeText.setText(formatTime(curTimer, timerMode, 4));
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			timeText.setTextColor(0xFFCCFFFF);
			timeParams = (RelativeLayout.LayoutParams) timeText
					.getLayoutParams();
			timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			timeParams.setMargins(0, centerY / 4, 0, 0);
			timeText.setLayoutParams(timeParams);

			// Each cycle waits 500 ms at full alpha, then fades out over 300 ms, and restarts
			// without end until another status clears it.
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setStartOffset(500);
			alphaAnim.setDuration(300);
			alphaAnim.setInterpolator(new DecelerateInterpolator());
			alphaAnim.setRepeatCount(Animation.INFINITE);
			alphaAnim.setRepeatMode(Animation.RESTART);
			timeText.startAnimation(alphaAnim);

			tipText.setVisibility(View.VISIBLE);
			tipText.setText(getString(R.string.fg_tip_pulldown_stop_alert));
			tipParams = (RelativeLayout.LayoutParams) tipText
					.getLayoutParams();
			tipParams.setMargins(timeParams.leftMargin + bigTimeText.getWidth()
					/ 2 - tipText.getWidth() / 2, timeParams.topMargin
					- tipText.getHeight(), 0, 0);
			tipText.setLayoutParams(tipParams);

			waveContainer.setVisibility(View.INVISIBLE);
			touchPoint.setVisibility(View.INVISIBLE);
			rulerLine.setVisibility(View.INVISIBLE);
			waterDrop.clearAnimation();
			waterDrop.setVisibility(View.INVISIBLE);
			
			// Unlike timing and pause, the alert state is sent to the service every time this case
			// runs.
			ServiceTimer.startServiceWithState(activity, 1, status);
			break;

		// Setting only stops animations; the touch handlers place the views themselves. The
		// service hears of it only when timing is interrupted.
		case 6: // setting
			timeText.clearAnimation();
			waterDrop.clearAnimation();
			waterDrop.setVisibility(View.INVISIBLE);
			if (timerStatus == 4) {
				ServiceTimer.startServiceWithState(activity, 1, status);
			}
			break;

		}

		timerStatus = status;
	}

	private void updateTimeDisplay(int secondsTimer) {

		if (timerMode == 2) {
			// Inverse of the curve: the root of a*x^2 - m*x + b = 0 with a minus sign. Example: a
			// = -0.016, b = 16000, m = 24 gives sqrt(576 + 1024) = 40 and (24 - 40) / -0.032 =
			// 500; m = 0 gives 32 / 0.032 = 1000, which is centerY.
			float minuteTimer = secondsTimer / 60.0f;
			float hy = (float) ((minuteTimer - Math.sqrt(minuteTimer
					* minuteTimer - 4 * curveA * curveB)) / (2 * curveA));
			updateHandleLayout(hy);
		} else if (timerMode == 1) {
			// Count-up keeps the handle at the top of its range.
			updateHandleLayout(handleHeight / 2);
		}
	}

	private void initViews() {
		timerStatus = 1;
		prevStatus = timerStatus;
		curTimer = 0;
		timerMode = 2;

		timerContainer = (RelativeLayout) findViewById(R.id.timer);
		// The big size is a truncated dimension and the small one a rounded pixel size, both used
		// as raw pixel sizes for timeText.
		bigTextSize = (int) getResources().getDimension(
				R.dimen.timer_timetv_big);
		smallTextSize = getResources().getDimensionPixelSize(
				R.dimen.timer_timetv_small);

		// The same font is applied to timeText and both sample views, so the samples' widths can
		// stand in for the text's width when placing it.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"font/avenirnextltpro-ultlt.ttf");
		bigTimeText = (TextView) findViewById(R.id.timer_main_tv_samplebig);
		smallTimeText = (TextView) findViewById(R.id.timer_main_tv_samplesmall);
		smallTimeText.setTypeface(typeFace);
		bigTimeText.setTypeface(typeFace);
		timeText = (TextView) findViewById(R.id.timer_main_tv_time);
		timeText.setTypeface(typeFace);
		timeText.setOnTouchListener(timeTouchListener);

		clockMask = (ClockMask) findViewById(R.id.timer_main_clockmask);
		shadeBg = (ShadeBg) findViewById(R.id.timer_main_clockshadebg);
		waveImage = (ImageView) findViewById(R.id.timer_main_iv_wave);
		waveContainer = (FrameLayout) findViewById(R.id.timer_main_flc_wave);

		handleView = (LinearLayout) findViewById(R.id.timer_main_ll_handle);
		handleView.setClickable(true);
		handleView.setOnTouchListener(handleTouchListener);

        ImageButton listButton = (ImageButton) findViewById(R.id.timer_main_ibt_list);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(navigationView);
            }
        });

		tipText = (TextView) findViewById(R.id.timer_main_tv_operationtip);
		touchPoint = (RelativeLayout) findViewById(R.id.timer_main_rl_touchpoint);
		rulerLine = (RelativeLayout) findViewById(R.id.timer_main_rl_rulerline);
		waterDrop = (RelativeLayout) findViewById(R.id.timer_main_rl_waterdrop);

		// Slides the wave image from minus half its own width to 0; with the image two container
		// widths wide, this loops the wave by one full width every 6 s.
		moveAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		moveAnim.setDuration(6000);
		moveAnim.restrictDuration(6000);
		moveAnim.setRepeatMode(ScaleAnimation.RESTART);
		moveAnim.setRepeatCount(ScaleAnimation.INFINITE);
		moveAnim.setStartOffset(0);
		moveAnim.setFillBefore(true);
		moveAnim.setFillAfter(true);

		// Plays 200 ms after start, fades to 0.2 over 200 ms and repeats once from full alpha.
		fadeInAnim = new AlphaAnimation(1, 0.2f);
		fadeInAnim.setStartOffset(200);
		fadeInAnim.setDuration(200);
		fadeInAnim.setInterpolator(new DecelerateInterpolator());
		fadeInAnim.setRepeatCount(1);
		fadeInAnim.setRepeatMode(AlphaAnimation.RESTART);

		blinkAnim = new AlphaAnimation(1, 0.3f);
		blinkAnim.setStartOffset(0);
		blinkAnim.setDuration(1500);
		blinkAnim.setRepeatCount(AlphaAnimation.INFINITE);
		blinkAnim.setRepeatMode(AlphaAnimation.REVERSE);
		
		// Init layout, center Y, width and so on
		timerContainer.post(new Runnable() {

			@Override
			public void run() {
				calcLayout();
				startLayout();
			}
		});
		timerContainer
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {

						// Ignored until startLayout has finished; afterwards only a real size
						// change recomputes the geometry, and only the lower container is moved
						// again.
						if (layoutReady) {
							if (right - left != screenWidth
									|| bottom - top != screenHeight) {
								Log.d("ICYS",
										"layout changed refresh----ui");
								calcLayout();
								refreshLayout();
							}
						}
					}
				});

		// Init rippleAnim
		rippleAnim = new AnimationSet(false);
		// Scales from 0.2 by 0.5 up to full size around the top centre, while fading in and
		// falling the height of its parent, all in 2000 ms cycles.
		ScaleAnimation rippleScaleAnim = new ScaleAnimation(0.2f, 1.0f, 0.5f,
				1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		rippleScaleAnim.setDuration(2000);
		rippleScaleAnim.restrictDuration(2000);
		rippleScaleAnim.setFillBefore(true);
		rippleScaleAnim.setRepeatCount(ScaleAnimation.INFINITE);
		rippleScaleAnim.setRepeatMode(ScaleAnimation.RESTART);
		rippleScaleAnim.setInterpolator(new DecelerateInterpolator());

		AlphaAnimation rippleAlphaAnim = new AlphaAnimation(0.1f, 1.0f);
		rippleAlphaAnim.setDuration(2000);
		rippleAlphaAnim.restrictDuration(2000);
		rippleAlphaAnim.setFillBefore(true);
		rippleAlphaAnim.setRepeatCount(AlphaAnimation.INFINITE);
		rippleAlphaAnim.setRepeatMode(AlphaAnimation.RESTART);
		rippleAlphaAnim.setInterpolator(new DecelerateInterpolator());

		TranslateAnimation rippleMoveAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
		rippleMoveAnim.setDuration(2000);
		rippleMoveAnim.restrictDuration(2000);
		rippleMoveAnim.setRepeatMode(ScaleAnimation.RESTART);
		rippleMoveAnim.setRepeatCount(ScaleAnimation.INFINITE);
		rippleMoveAnim.setInterpolator(new AccelerateInterpolator());
		rippleMoveAnim.setFillBefore(true);
		// Only the move part carries the listener, so one drop sound plays per ripple cycle.
		rippleMoveAnim.setAnimationListener(soundCompletionListener);

		rippleAnim.addAnimation(rippleScaleAnim);
		rippleAnim.addAnimation(rippleAlphaAnim);
		rippleAnim.addAnimation(rippleMoveAnim);
		rippleAnim.setRepeatCount(AnimationSet.INFINITE);
		rippleAnim.setRepeatMode(AnimationSet.RESTART);

		// Init sound
		new SoundLoader().executeTask(0);
	}

	/**
	 * Set true by startLayout; until then the layout change listener does nothing.
	 */
	private boolean layoutReady = false;

	private void calcLayout() {
		screenWidth = timerContainer.getWidth();
		screenHeight = timerContainer.getHeight();

		// Calc centerY, center is the center of AnalogClock
		float height = screenHeight;
		float width = screenWidth;
		// Geometry comes from the container size, fixed pixel offsets and ClockMask.shadowWidth.
		// The first branch applies when finalRadius - 130 is below halfSpan - 20; for example a
		// 1080 x 1600 container gives 862 against 470, so it takes the square-root branch.
		float halfSpan = width / 2.0f - 20.0f - 30.0f;
		float finalRadius = height * 0.62f;
		float shadowWidth = ClockMask.shadowWidth;
		double deltaX = ((100.0f - finalRadius) * (100.0f - finalRadius)
				/ (30.0f + halfSpan - 20.0f) + halfSpan - 20.0f - 30.0f) * 0.5
				- shadowWidth;
		if (finalRadius - 30.0f - 100.0f < halfSpan - 20.0f) {
			centerY = (int) (finalRadius - 30.0f - 100.0f + 100.0f - shadowWidth);
		} else {
			centerY = (int) (Math.sqrt(deltaX * deltaX
					- (deltaX - width / 2.0f + shadowWidth + 20.0f)
					* (deltaX - width / 2.0f + shadowWidth + 20.0f)) + 100.0f);
		}

		// Read here, after layout, so the sizes are the measured ones used for the handle width
		// rule and clamps.
		handleWidth = handleView.getWidth();
		handleHeight = handleView.getHeight();
		waveHeight = waveImage.getHeight();

		// Calc curve parameters:b = (minuteMax*y2-y1*minuteMin)/(y2/y1-y1/y2)
		float minuteMax = 60.0f;
		float minuteMin = 0.0f;
		float y2 = centerY; // Center+finger
		float y1 = y2 / 4.0f; // Center y1
		// With minuteMin 0 and y1 = y2 / 4 this gives b = 60 * y2 / 3.75 = 16 * y2 and a = -16 /
		// y2. Check: at y2 the value is -16 + 16 = 0, and at y2 / 4 it is -4 + 64 = 60.
		curveB = (minuteMax * y2 - y1 * minuteMin) / (y2 / y1 - y1 / y2);
		// a = ((minuteMin-b/y2)/y2)
		curveA = (minuteMin - curveB / y2) / y2;
	}// calcLayout()

	private void startLayout() {
		RelativeLayout rlcDown = (RelativeLayout) findViewById(R.id.timer_main_rlc_down);
		RelativeLayout.LayoutParams rlpDown = (RelativeLayout.LayoutParams) rlcDown
				.getLayoutParams();
		// The lower container starts at centerY and the water container ends 10 px below it, so
		// both line up with the handle's resting position.
		rlpDown.setMargins(0, centerY, 0, 0);
		rlcDown.setLayoutParams(rlpDown);

		RelativeLayout rlcWater = (RelativeLayout) findViewById(R.id.timer_main_rlc_water);
		RelativeLayout.LayoutParams rlpWater = (RelativeLayout.LayoutParams) rlcWater
				.getLayoutParams();
		rlpWater.setMargins(0, 0, 0, screenHeight - centerY - 10);
		rlcWater.setLayoutParams(rlpWater);

		waveContainerParams = (RelativeLayout.LayoutParams) waveContainer
				.getLayoutParams();
		waveContainerParams.setMargins(0, centerY - waveContainer.getHeight(),
				0, 0);
		waveContainer.setLayoutParams(waveContainerParams);
		waveParams = (FrameLayout.LayoutParams) waveImage
				.getLayoutParams();
		// Twice the container's width, so moveAnim's half-width slide covers one screen.
		waveParams.width = 2 * screenWidth;
		waveImage.setLayoutParams(waveParams);
		waveImage.startAnimation(moveAnim);

		// Reset lays out the handle, wave and text from the geometry just computed, before
		// layoutReady lets size changes trigger a refresh.
		setTimeStatus(1);
		layoutReady = true;

	}// startLayout()

	private void refreshLayout() {
		RelativeLayout rlcDown = (RelativeLayout) findViewById(R.id.timer_main_rlc_down);
		RelativeLayout.LayoutParams rlpDown = (RelativeLayout.LayoutParams) rlcDown
				.getLayoutParams();
		// Only the lower container follows a size change; the other views take the new centerY on
		// their next status change.
		rlpDown.setMargins(0, centerY, 0, 0);
		rlcDown.setLayoutParams(rlpDown);
	}

	/******************************************************************/

	/* Async call functions */
	private TaskCallback listCallback = new TaskCallback() {

		@Override
		public void onStart() {
		}

		@Override
		public void onResult(Object result) {
			// Rebuilds the shared list that listAdapter shows, then notifies the adapter. Any
			// exception is dropped, which leaves whatever items were added before it.
			try {
				timerItems.clear();
				Cursor c = (Cursor) result;

				if (c != null) {
					c.moveToFirst();
					for (int ix = 0; ix < c.getCount(); ++ix) {

						c.moveToPosition(ix);
						TimerItem item = new TimerItem();
						item.id = c.getLong(c
								.getColumnIndex(TimerColumns.columnId));
						item.order = c.getInt(c
								.getColumnIndex(TimerColumns.columnOrder));
						item.label = c.getString(c
								.getColumnIndex(TimerColumns.columnName));
						item.durationSeconds = c.getInt(c
								.getColumnIndex(TimerColumns.columnTime));
						timerItems.add(item);
					}
					// The cursor from SampleLoader is closed here, once its rows are copied.
					c.close();
				}
				listAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}

	};

	private TaskCallback clockCallback = new TaskCallback() {

		@Override
		public void onStart() {
		}

		@Override
		public void onResult(Object result) {

			try {
				// Expects an int array of at least two colours, which are given to both the clock
				// mask and the shade background.
				int colors[] = (int[]) result;
				clockMask.setColors(colors[0], colors[1]);
				shadeBg.setColors(colors[0], colors[1]);
			} catch (Exception e) {
			}
		}
	};

	private class SoundStateLoader extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
			// Runs off the main thread; only the flag read by the ripple sound listener changes.
			soundsOn = TimerPrefs.isWaterdropSound(activity);
			return null;
		}
	}

	private class ClockLoader extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
            // The result goes to clockCallback on completion.
            return TimerPrefs.getThemeShadeColors(activity);
		}
	}

	/**
	 * Runs on the java.util.Timer thread every second; the sound and view work is passed to
	 * alertHandler through a message.
	 */
	private class AlertTask extends TimerTask {

		@Override
		public void run() {
			if (alertVolume < 1.0f) {
				alertVolume += 0.07f;
			}
			alertCount++;

			Message message = new Message();
			message.what = 1;
			alertHandler.sendMessage(message);
		}
	}

	/**
	 * Built during construction on the main thread, so each tick's playback and the final cleanup
	 * run there.
	 */
	private Handler alertHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Plays each tick at the current, rising volume. Example: with alertMaxCount 10, the
			// tenth tick plays and then stops everything.
			if (soundEnabled) {
				alertSoundPool.play(alertSoundId, alertVolume, alertVolume,
						100, 0, 1);
			}

			// The alert ends here by count alone; timerStatus is left at 5 and the service is sent
			// state 7.
			if (alertCount >= alertMaxCount) {
				try {
					alertTimer.purge();
					alertTimer.cancel();
					alertTimer = null;
					alerting = false;
				} catch (Exception e) {
				}
				try {
					alertSoundPool.stop(alertSoundId);
				} catch (Exception e) {
				}
				try {
					vibrator.cancel();
				} catch (Exception e) {
				}
				tipText.setVisibility(View.INVISIBLE);

				ServiceTimer.startServiceWithState(activity, 1, 7);
			}
		}
	};

	/**
	 * Stops the tick timer, sound and vibration only while an alert is running; each step ignores
	 * its own failures so the rest still run.
	 */
	private void cancelAlert() {
		if (alerting) {
			try {
				alertTimer.purge();
				alertTimer.cancel();
				alertTimer = null;
			} catch (Exception e) {
			}
			try {
				alertSoundPool.stop(alertSoundId);
			} catch (Exception e) {
			}
			try {
				vibrator.cancel();
			} catch (Exception e) {
			}
			alerting = false;
		}
	}

	/**
	 * Status 5 is set first, which shows the alert layout and sends that state to the service
	 * before sound and vibration begin.
	 */
	private void beginAlert() {
		Log.d("ICYS", "TimerBeginAlert");

		alerting = true;
		setTimeStatus(5);

		soundEnabled = TimerPrefs.isAlertRing(activity);
		vibrateEnabled = TimerPrefs.isAlertVibrate(activity);

		if (soundEnabled) {
			// The pool of an earlier alert is released before the new one is made.
			if (alertSoundPool != null) {
				alertSoundPool.release();
			}
			// A new single-stream pool is built for each alert after the earlier one is released.
			alertSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
			alertSoundId = alertSoundPool.load(activity, R.raw.didi, 100);
		}

		int alertTimePosition = TimerPrefs.getAlertTime(activity);
		// The preference holds a position in the resource array, and the value there is the number
		// of ticks the alert lasts.
		alertMaxCount = getResources().getIntArray(
				R.array.timersetting_alerttime_int)[alertTimePosition];
		alertCount = 0;

		// Any earlier tick timer and task are stopped so only one alert counts at a time.
		if (alertTimer != null) {
			alertTimer.cancel();
			alertTimer.purge();
			alertTimer = null;
		}
		if (alertTask != null) {
			alertTask.cancel();
			alertTask = null;
		}

		alertTask = new AlertTask();
		alertTimer = new Timer();
		// First delay 0 seconds
		alertTimer.schedule(alertTask, 0, 1000);

		try {
			if (vibrateEnabled) {
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// The first number is the delay before vibrating, then 300 ms on and 500 ms off;
				// repeat index 0 loops the whole pattern until cancel.
				long[] pattern = { 500, 300, 500, 300 };
				vibrator.vibrate(pattern, 0);
			}
		} catch (Exception e) {
		}

		if (soundEnabled) {
			// The volume restarts from 0 so each alert ramps up from silence.
			alertVolume = 0.0f;
			if (alertSoundId != -1) {
				alertSoundPool.play(alertSoundId, alertVolume, alertVolume, 100,
						0, 1);
			}
		}
	}

	private class SoundLoader extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
			soundsOn = TimerPrefs.isWaterdropSound(activity);
			// Up to nine streams may play at once, so drop sounds from quick ripples can overlap.
			soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 100);
			waterdropSoundIds = new int[6];
			waterdropSoundIds[0] = soundPool.load(activity, R.raw.waterdrop_2,
					100);
			waterdropSoundIds[1] = soundPool.load(activity, R.raw.waterdrop_5,
					100);
			waterdropSoundIds[2] = soundPool.load(activity, R.raw.waterdrop_6,
					100);
			waterdropSoundIds[3] = soundPool.load(activity, R.raw.waterdrop_8,
					100);
			waterdropSoundIds[4] = soundPool.load(activity, R.raw.waterdrop_9,
					100);
			waterdropSoundIds[5] = soundPool.load(activity, R.raw.waterdrop_10,
					100);

			return null;
		}
	}

	/**
	 * Writes the help step code on its own thread so the main thread never waits on the preference
	 * write.
	 */
	class SaveCodeThread extends Thread {
		
		private String code;
		
		public SaveCodeThread(String code) {
			this.code = code;
		}
		
		@Override
		public void run() {
			TimerPrefs.setHelpSteps(activity, code);
		}
	}
	
	/**
	 * Returns the saved help step code, or null when reading fails, which makes codeCallback stop
	 * at once.
	 */
	private class CodeLoader extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
			String code = null;
			try {
				code = TimerPrefs.getHelpSteps(activity);
			} catch (Exception e) {
			}
			return code;
		}
	}

	private class SampleLoader extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
			DbManager manager = DbManager.getInstance(activity);
			// Locks the shared DbManager so this load and the delete dialog never open and close
			// the database at the same time.
			synchronized (manager) {
				manager.openDatabase();
				Cursor c = TimerDao.queryTimers(manager.getDatabase());
				if ((c != null) && (c.getCount() == 0)) {

					// Samples are added only on the first empty query; the flag is set after the
					// first insert, so a list emptied later is not filled again.
					if (!TimerPrefs.isListDbInit(activity)) {
						// Add samples
						TimerItem sample1 = new TimerItem();
						sample1.label = getResources().getString(
								R.string.fg_additem_sample1);
						sample1.durationSeconds = 3600;
						TimerDao.insertTimer(sample1, manager.getDatabase());
						TimerPrefs.setListDbInit(activity, true);

						TimerItem sample2 = new TimerItem();
						sample2.label = getResources().getString(
								R.string.fg_additem_sample2);
						sample2.durationSeconds = 2400;
						TimerDao.insertTimer(sample2, manager.getDatabase());

						TimerItem sample3 = new TimerItem();
						sample3.label = getResources().getString(
								R.string.fg_additem_sample3);
						sample3.durationSeconds = 1800;
						TimerDao.insertTimer(sample3, manager.getDatabase());

						c.close();
						c = TimerDao.queryTimers(manager.getDatabase());
						// Reading the count fills the cursor now, as the check above does for the
						// first one; it cannot be filled once the database is closed below.
						c.getCount();
					}

				}
				manager.close();
				// The cursor is returned open for listCallback, which copies and closes it.
				return c;
			}
		}
	}
	
	private Handler tipHandler = null;
	/**
	 * Reads the saved step code in the background and hands it to codeCallback, which decides on
	 * the main thread whether a tip fits the current screen.
	 */
	private Runnable tipCheckTask = new Runnable() {
		
		@Override
		public void run() {
			CodeLoader loader = new CodeLoader();
			loader.setListener(codeCallback);
			loader.executeTask(0);
		}
	};
	
	private void scheduleTipCheck() {
		// Checks stop once helpStepsShown reaches 5.
		if (helpStepsShown < 5) {
			if (tipHandler == null) {
				tipHandler = new Handler();
			}
			tipHandler.removeCallbacks(tipCheckTask);
			// Removing the pending check before posting a new one means a burst of calls gives a
			// single check 1 s after the last.
			tipHandler.postDelayed(tipCheckTask, 1000);
		}
	}
	
	private TaskCallback codeCallback = new TaskCallback() {

		@Override
		public void onStart() {
		}

		@Override
		public void onResult(Object result) {
			// A null code, from a read failure or nothing saved, shows no tip.
			String code = (String) result;
			
			if (code == null) {
				return;
			}

			// Each digit of the code marks one help step as already shown
			int step1 = 0;
			int step2 = 0;
			int step3 = 0;
			int step4 = 0;
			int step5 = 0;
			try {
				// Each character must be a digit. A code shorter than five characters, or a
				// non-digit, stops parsing there. Steps parsed earlier keep their values, the rest
				// stay 0, and helpStepsShown keeps its previous value.
				step1 = Integer.valueOf(code.substring(0, 1));
				step2 = Integer.valueOf(code.substring(1, 2));
				step3 = Integer.valueOf(code.substring(2, 3));
				step4 = Integer.valueOf(code.substring(3, 4));
				step5 = Integer.valueOf(code.substring(4, 5));
			
				// The count adds only the first four digits, so step 5 alone never stops checks.
				helpStepsShown = step1+step2+step3+step4;
			} catch (Exception e) {
			}
			
			try {
			
			if (helpStepsShown < 5) {
				// The first tip shows at reset while step 1 is unseen, or is the only one of the
				// first four seen: code 10000 shows it again and saves 10000.
				if ((step1 == 0 || (step1 == 1 && step2+step3+step4 == 0))
						&& timerStatus == 1) {
					showHelpTip(screenWidth, screenHeight, screenWidth / 2,
							centerY, true, false, false, getResources()
									.getString(R.string.g_helptip_step1));
					// Each tip sets helpStepsShown and saves the code with that one digit set to
					// 1, keeping the others.
					helpStepsShown = 1+step2+step3+step4+step5;
					// Saved off the main thread. helpStepsShown is updated at once so the next check
					// sees the step as done.
					new SaveCodeThread("1"+step2+step3+step4+step5).start();
				} else {
					if (step2 == 0) {
						waveContainerParams = (RelativeLayout.LayoutParams) waveContainer.getLayoutParams();

						// The drag tip waits until the handle is in countdown and at least 10 px
						// clear of both ends of its range, and points at the handle's right side
						// at the wave's bottom, which is the handle's centre.
						if (timerMode == 2
								&&  waveContainerParams.topMargin < centerY - waveContainer.getHeight() / 2 - 10
									&& waveContainerParams.topMargin > (handleHeight/2-waveContainer.getHeight()/2)+10) {
							showHelpTip(screenWidth, screenHeight,
									handleView.getRight() - touchPoint.getWidth()
											/ 2,
									waveContainerParams.topMargin
											+ waveContainer.getHeight(), true, true,
									false, getResources().getString(
											R.string.g_helptip_step2));
							helpStepsShown = step1+1+step3+step4+step5;
							new SaveCodeThread(""+step1+"1"+step3+step4+step5).start();
							return;
						}
					}
					// Example: code 11010 is not the first case, step 2 is already 1, so in
					// countdown the third tip shows and 11110 is saved.
					if (step3 == 0 && step2 == 1 && timerMode == 2) {
						waveContainerParams = (RelativeLayout.LayoutParams) waveContainer
								.getLayoutParams();
						showHelpTip(screenWidth, screenHeight, handleView
								.getRight()
								- touchPoint.getWidth() / 2,
								waveContainerParams.topMargin
										+ waveContainer.getHeight(), true, false,
								true, getResources().getString(
										R.string.g_helptip_step3));
						helpStepsShown = step1+step2+1+step4+step5;
						new SaveCodeThread(""+step1+step2+"1"+step4+step5).start();
					} else if (step4 == 0 && timerMode == 1) {
						showHelpTip(screenWidth, screenHeight,
								screenWidth / 2 + screenWidth / 4,
								handleView.getHeight() / 2, false, true, false,
								getResources().getString(
										R.string.g_helptip_step4));
						helpStepsShown = step1+step2+step3+1+step5;
						new SaveCodeThread(""+step1+step2+step3+"1"+step5).start();
					} else if (step5 == 0) {
						waveContainerParams = (RelativeLayout.LayoutParams) waveContainer.getLayoutParams();
						
						// Step 5 waits until the wave has been raised more than half its height
						// plus 10 px above its reset position, then points at the right part of
						// the time text.
						if (waveContainerParams.topMargin < centerY - waveContainer.getHeight() / 2 - 10) {
							showHelpTip(screenWidth, screenHeight, timeText.getRight() - timeText.getWidth() / 4,
									timeText.getTop() + timeText.getHeight() / 2, false, true, false, getResources().getString(R.string.g_helptip_step5));
							helpStepsShown = step1+step2+step3+step4+1;
							new SaveCodeThread(""+step1+step2+step3+step4+"1").start();
						}
					}
				}
			}
			
			} catch (Exception e) {
			}
		}
	};

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            // All three buttons open their screen with the same scale-in transition.
            if (vid == R.id.lbt_add_timer) {

                Intent intent = new Intent();
                intent.setClass(activity, TimerAddTime.class);
                startActivity(intent);
                overridePendingTransition(R.anim.ani_scale_in, R.anim.ani_scale_stay);
            } else if (vid == R.id.lbt_setting) {
                Intent intent = new Intent();
                intent.setClass(activity, TimerSetting.class);
                startActivity(intent);
                overridePendingTransition(R.anim.ani_scale_in, R.anim.ani_scale_stay);
            } else if (vid == R.id.lbt_about) {
                Intent intent = new Intent();
                intent.setClass(activity, AboutUs.class);
                startActivity(intent);
                overridePendingTransition(R.anim.ani_scale_in, R.anim.ani_scale_stay);
            }
        }
    };

    private RelativeLayout navigationView;
    private ArrayList<TimerItem> timerItems;
    private TimeListAdapter listAdapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picks from the same list the adapter shows and starts a countdown of that item's
            // seconds after closing the drawer.
            TimerItem item = timerItems.get(position);
            drawer.closeDrawer(navigationView);
            startTimer(item.durationSeconds);
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final TimerItem item = (TimerItem) parent.getItemAtPosition(position);
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.fg_del_item_dialog_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getResources().getString(R.string.fg_del_item_dialog_msg))
                    .setPositiveButton(getResources().getString(R.string.fg_del_item_dialog_btok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {/* User clicked ok */

                            // The delete runs on the main thread under the same DbManager lock as
                            // SampleLoader, and the list is then reloaded through it.
                            DbManager manager = DbManager.getInstance(activity);
                            synchronized (manager) {
                                manager.openDatabase();
                                // The row is deleted by its id, then the list is reloaded.
                                TimerDao.deleteTimer(""+item.id, manager.getDatabase());
                                manager.close();
                            }
                            loadTimerList();
                        }
                    }).setCancelable(true)
                    .setNegativeButton(getResources().getString(R.string.fg_del_item_dialog_btcancel), null).show();
            return true;
        }
    };

    private void loadTimerList() {
        // Loads, and on first use seeds, the saved timers off the main thread; listCallback fills
        // the list with the result.
        SampleLoader loader = new SampleLoader();
        loader.setListener(listCallback);
        loader.executeTask(0);
    }

    private void refreshClock() {
        // Reads the theme colours in the background; clockCallback applies them.
        ClockLoader clockLoader = new ClockLoader();
        clockLoader.setListener(clockCallback);
        clockLoader.executeTask(0);
    }

    private void initNavigation() {
        navigationView = (RelativeLayout) findViewById(R.id.navigation_view);

        // The adapter holds this same list, which listCallback clears and refills before notifying
        // it.
        timerItems = new ArrayList<>();
        listAdapter = new TimeListAdapter(activity, R.id.time_item_timelist_tv_name, timerItems);
        ListView listView = (ListView) findViewById(R.id.lv);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        LinearLayout lbt = (LinearLayout) findViewById(R.id.lbt_add_timer);
        lbt.setOnClickListener(menuClickListener);
        lbt = (LinearLayout) findViewById(R.id.lbt_setting);
        lbt.setOnClickListener(menuClickListener);
        lbt = (LinearLayout) findViewById(R.id.lbt_about);
        lbt.setOnClickListener(menuClickListener);
    }

	/******************************************************************/

	private class TimerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			curTimer = intent.getIntExtra("LEFT_TIME", 0); // Seconds
			Log.d("ICYS", "in TimerServiceReceiver curTimer:"
					+ curTimer);
			// Negative remaining time from the service is shown as 0.
			curTimer = Math.max(0, curTimer);

			// A missing mode counts as countdown and a missing state as timing.
			timerMode = intent.getIntExtra("timer_mode", 2);
			int statecode = intent.getIntExtra("timerstatecode", 4);

			if (statecode == 4) {
				if (timerStatus != 4) {
					// Begin timing
					Log.d("ICYS",
							"AcMain,TimerServiceReciver timing");
					// Set before setTimeStatus so its timing case sees status 4 already and
					// redraws without sending the timer back to the service.
					timerStatus = 4;
					setTimeStatus(4);
				}
			} else if (statecode == 3){
                if (timerStatus != 3) {
                    // Pause
                    Log.d("ICYS",
                            "AcMain,TimerServiceReciver pause");
                    // Set first for the same reason as in the timing case above.
                    timerStatus = 3;
                    setTimeStatus(3);
                }
            }
			// The text and handle follow every broadcast, whatever its state.
			timeText.setText(formatTime(curTimer, timerMode, 4));
			
			updateTimeDisplay(curTimer);

			// Each countdown broadcast with no time left calls beginAlert, which starts the alert
			// from its first tick.
			if (timerMode == 2 && curTimer <= 0) {
				beginAlert();
			}
		}
	}
}
