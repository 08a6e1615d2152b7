/*
 * Runs a countdown or count-up timer in the background, shows it in an ongoing notification and
 * broadcasts each tick. onStartCommand reads commands from the start extras: event type 1 pauses,
 * cancels, resumes or stops directly. A null intent, missing extras, or types 2 to 4 instead read
 * the saved state on a background task and pass it to updateListener, which recomputes leftTime
 * from the clock and resumes if needed. Pause saves a start time of -2, cancel saves -1 and resume
 * saves the current time, all through a single-thread executor. A java.util.Timer changes leftTime
 * under lock every second and posts to handler, which updates the broadcast and the notification
 * and, at zero in countdown mode, opens AcMain once.
 */
package net.renretix.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renretix.timer.helper.WakeUpScheduler;
import net.renretix.timer.keepAlive.ReceiverWakeUpAlarm;

public class ServiceTimer extends Service {
	/**
	 * Seconds left in countdown mode, or seconds counted in count-up mode. The tick thread and
	 * onResult change it under lock.
	 */
	private int leftTime;
	/**
	 * True from resumeTimer until pause or cancel. onResult resumes only when it is false, and
	 * state 7 stops the service only when it is false.
	 */
	private boolean running;

	/**
	 * Set only in resumeTimer, so pause, cancel and onDestroy null-check it because they can run
	 * before any resume.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built in resumeTimer. The tick handler and the theme callback both edit its content view.
	 */
	private Notification notification;
	/**
	 * Zero-length array used only as a monitor for leftTime updates in onResult and the tick.
	 */
	private byte[] lock = new byte[0];
	/**
	 * Replaced on each resume and cancelled on pause, cancel and destroy, so only one tick task
	 * runs at a time.
	 */
	private Timer timer;
	// 2: counting down, 1: counting up
	private int timerMode;

	/**
	 * Kept so onDestroy can hand it to ReceiverWakeUpAlarm.completeWakefulIntent.
	 */
	private Intent lastIntent = null;
	/**
	 * Runs the state saves one at a time, in the order they were asked for.
	 */
	private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
	/**
	 * In countdown mode the value sticks at -1 and every later tick reaches onTimeOver, so this
	 * flag lets AcMain open only once per resume. resumeTimer and onCreate reset it.
	 */
	private boolean timeOverHandled;

	/**
	 * Clamps negatives to 0, then splits the value into minutes and seconds. For example, 125
	 * gives 5 seconds and 2 minutes, so the result is "02:05"; 6000 gives "100:00", since the "00"
	 * pattern only sets a minimum width.
	 */
	private String formatTime(int time) {
		final int SECONDS_PER_MINUTE = 60;
		int nt = Math.max(0, time);
		int secs = nt % SECONDS_PER_MINUTE;
		int mins = (nt - secs) / SECONDS_PER_MINUTE;

		DecimalFormat format_d = new DecimalFormat("00");

		String secString = format_d.format(secs);
		String minString = format_d.format(mins);

		return minString + ":" + secString;
	}

	private void stopService() {
		stopSelf();
	}

	private void scheduleWakeUp(long time)
	{
		WakeUpScheduler.scheduleWakeUp(this, time);
	}
	
	/**
	 * Queues the write on saveExecutor. In countdown mode with a positive start time, nothing is
	 * queued when preTime is 1 or less, so the stored record keeps its earlier values. The -1 and
	 * -2 markers and every count-up state are always queued.
	 */
	private void saveTimerState(long startTime, int preTime, int premode)
	{
		Log.d("ICYS,ServiceTimer", "writeTimerStartStamp,startTime:"+startTime+",curTime:"+preTime);
		if( premode == 2 )
		{
			if( startTime>0 )
			{
				if( preTime > 1 )
				{
					SaveTimerStateThread saveThread = new SaveTimerStateThread(startTime, preTime, premode);
					saveExecutor.execute(saveThread);
				}
			}
			else
			{
				SaveTimerStateThread saveThread = new SaveTimerStateThread(startTime, preTime, premode);
				saveExecutor.execute(saveThread);
			}
		}
		else
		{
			SaveTimerStateThread saveThread = new SaveTimerStateThread(startTime, preTime, premode);
			saveExecutor.execute(saveThread);
		}
	}
	
	public static void startService(Context context) {
		Log.d("ICYS,ServiceTimer", "startService 1");
		Intent intent = new Intent(context, ServiceTimer.class);
		context.startService(intent);
	}

	/**
	 * onStartCommand treats types 2 to 4 as a reload with status 1, which lets onResult stop the
	 * service when the saved state has nothing to run.
	 */
	public static void startServiceWithType(Context context, int type) {
		Log.d("ICYS,ServiceTimer", "startService 2");
		Intent intent = new Intent(context, ServiceTimer.class);
		Bundle b = new Bundle();
		b.putInt("Timer_event_type", type);
		intent.putExtras(b);
		context.startService(intent);
	}

	/**
	 * timerstatecode is read only when the type is 1.
	 */
	public static void startServiceWithState(Context context, int type, int status) {
		Log.d("ICYS,ServiceTimer", "startService 3");
		Intent intent = new Intent(context, ServiceTimer.class);
		Bundle b = new Bundle();
		b.putInt("Timer_event_type", type);
		b.putInt("timerstatecode", status);
		intent.putExtras(b);
		context.startService(intent);
	}

	/**
	 * Mode and time are read by onStartCommand only for type 1 with state 3 or 4.
	 */
	public static void startServiceWithTimer(Context context, int type, int status, int mode, int timeLeft) {
		Log.d("ICYS,ServiceTimer", "startService 4");
		Intent intent = new Intent(context, ServiceTimer.class);
		Bundle b = new Bundle();
		b.putInt("Timer_event_type", type);
		b.putInt("timerstatecode", status);
		b.putInt("LEFT_TIME", timeLeft);
		b.putInt("timer_mode", mode);

		intent.putExtras(b);
		context.startService(intent);

	}

	/**
	 * Created without a Looper, so it runs on the thread that built the service rather than the
	 * timer thread. msg.what carries the value the tick computed, but broadcastTime and
	 * updateNotification read the field. In countdown mode, 0 or less also calls onTimeOver.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int num = msg.what; // 消息的标识
			if (timerMode == 2) {
				if (num > 0) {
					broadcastTime();
					updateNotification();
				} else if (num <= 0) {
					broadcastTime();
					updateNotification();
					onTimeOver();
				}
			} else if (timerMode == 1) {
				broadcastTime();
				updateNotification();
			}
			super.handleMessage(msg);
		}
	};

	private void cancelWakeUp()
	{
		WakeUpScheduler.cancelWakeUp(this);
	}
	
	/**
	 * Saves -2 so a later reload sees a paused timer, then clears the wake-up, stops ticking and
	 * removes the foreground notification. The service itself keeps running.
	 */
	private void pauseTimer() {
		saveTimerState(-2L, leftTime, timerMode);
		cancelWakeUp();
		running = false;
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

		if (notificationManager != null) {
			stopForeground(true);
			notificationManager.cancel(100);
		}
	}

	/**
	 * Works like pauseTimer but saves -1, so a later reload broadcasts state 3 with the saved
	 * time.
	 */
	private void cancelTimer() {
		saveTimerState(-1L, leftTime, timerMode);
		cancelWakeUp();
		running = false;
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

		if (notificationManager != null) {
			stopForeground(true);
			notificationManager.cancel(100);
		}
	}

	/**
	 * Saves the current time as the start time together with leftTime, so a reload can recompute
	 * from the clock. For example, 300 s saved at time T and reloaded at T+120 s gives 180.
	 */
	private void resumeTimer() {
		Log.d("ICYS,ServiceTimer", "in resumeTimer");
		long timeNow = System.currentTimeMillis();
		saveTimerState(timeNow, leftTime, timerMode);
		if( timerMode == 2 )
		{
			if( leftTime > 1 )
			{
				// The wake-up is set for the expected end: 90 s left schedules it 90000 ms from
				// now. With 1 s or less left, none is scheduled.
				scheduleWakeUp(timeNow+leftTime*1000);
			}
		}
		running = true;
		timeOverHandled = false;

		// define the intent when notification hit
		Intent notifIntent = new Intent(this, AcMain.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);

		// define the notification content view
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.logo_notif_48;
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		notification.tickerText = getResources().getString(R.string.service_timer_notif_tip);

		// 布局文件，及布局控件的赋值
		notification.contentView = new RemoteViews(this.getPackageName(),
				R.layout.timer_notification);

		// 指定单击通知时将启动的程序
		notification.contentIntent = pendingIntent;

		// 把第一步定义的通知栏展示到手机屏幕上[参数一为NOTIFICATION_ID],必须穿唯一的id
		startForeground(100, notification);
		// Cancels any earlier timer first, so a repeated resume does not leave two tasks each
		// changing leftTime.
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		// First tick after 1.2 s, then one every second. In countdown mode the value is
		// decremented only while it is 0 or more, so it stops at -1. Count-up has no upper bound.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				synchronized (lock) {
					if (timerMode == 2) {
						if (leftTime >= 0) {
							leftTime = leftTime - 1;
						}
					} else if (timerMode == 1) {
						leftTime = leftTime + 1;
					}
					message.what = leftTime;
				}
				handler.sendMessage(message);
			}
		}, 1200, 1000);

		// Runs after notification exists, because themeListener only tints a non-null
		// notification.
		loadThemeColors();
	}

	/**
	 * Needs notification and notificationManager from resumeTimer. The handler only calls it while
	 * a timer started by resumeTimer is ticking.
	 */
	private void updateNotification() {
		notification.contentView.setTextViewText(R.id.timer_notification_tv_time, formatTime(leftTime));
		notificationManager.notify(100, notification);
	}

	/**
	 * State code 4 marks a live tick on the same action that onResult uses with code 3 for a
	 * cancelled timer.
	 */
	private void broadcastTime() {
		String act = "net.renretix.eztimer.updatetimeaction";
		Intent intent = new Intent();
		intent.setAction(act);

		intent.putExtra("LEFT_TIME", leftTime);
		intent.putExtra("timer_mode", timerMode);
		intent.putExtra("timerstatecode", 4);
		sendBroadcast(intent);
	}

	/**
	 * Brings AcMain forward once as a new task, since a service has no task to launch into, and
	 * removes the notification. The tick task keeps running.
	 */
	private void onTimeOver() {
		Log.d("ICYS,ServiceTimer", "onTimeOver 1");
		if (!timeOverHandled) {
			timeOverHandled = true;
			Log.d("ICYS,ServiceTimer", "onTimeOver 2");
			Intent i = new Intent();
			i.setClass(this, AcMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

			notificationManager.cancel(100);
		}
	}

	/**
	 * Returns {startTime, preTime, preMode, status}. status is the executeTask argument: 0 for starts
	 * without extras, 1 for event types 2 to 4.
	 */
	private class ReadTimerStateTask extends CallbackTask {
		/**
		 * Missing keys give -2 (paused), a time of 0 and countdown mode. On a read failure,
		 * whatever was read before the error is kept and the mode falls back to countdown.
		 */
		@Override
		protected Object runInBackground(Integer... args) {
			int preMode;
			long startTime = -2L;
			int preTime = 0;
			try {
				SharedPreferences preference = ServiceTimer.this.getSharedPreferences(
						"timersettingtag_v5", Context.MODE_PRIVATE);
				startTime = preference.getLong("timer_starttime", -2L);
				preTime = preference.getInt("timer_pretime", 0);
				preMode = preference.getInt("timer_premode", 2);
			} catch (Exception ex) {
				preMode = 2;
			}

			Log.d("ICYS,ServiceTimer", "inServiceTimer,startTime:"+startTime);
			int status = args[0];
			// Packed into one long[] so onResult can unpack it by index; the int values widen
			// without loss.
			long[] data = { startTime, preTime, preMode, status };
			return data;
		}

	};

	private CallbackTask.TaskCallback updateListener = new CallbackTask.TaskCallback() {
		@Override
		public void onStart() {

		}

		@Override
		public void onResult(Object info) {
			try {
				long[] timerInfos = (long[]) info;
				long startTime = timerInfos[0];
				int preTime = (int) timerInfos[1];
				// The saved mode replaces the current one before any branch, so later ticks use
				// it.
				timerMode = (int) timerInfos[2];
				int status = (int) timerInfos[3];

				if (startTime >= 0) {
					long timeNow = System.currentTimeMillis();
					// A start time of exactly 0, or one later than the clock, is treated as
					// nothing to resume.
					if (startTime <= 0 || timeNow <= startTime) {
						if (status == 1) {
							stopService();
						}
						
					} else {
						if (timerMode == 2) {
							long timeLast = preTime * 1000 + startTime;
							// The expected end in ms is preTime seconds after the start. A
							// countdown that ended more than ten minutes ago is not resumed.
							if ( timeLast + 600*1000 < timeNow) {
								if (status == 1) {
									stopService();
								}
								
							} else {

								synchronized (lock) {
									long timeElapsed = timeNow - startTime;

									// leftTime is replaced only when it drifts more than 3 s from
									// the clock. With preTime 300 and 120 s elapsed, leftTime 182
									// gives a gap of 2000 ms and is kept, while leftTime 300 gives
									// 120000 and becomes 180. The clamp means a timer that ended
									// within ten minutes resumes at 0, and the next tick triggers
									// onTimeOver.
									if (Math.abs(timeElapsed
											- ((preTime - leftTime) * 1000)) > 3 * 1000) {

										leftTime = preTime
												- (int) (timeElapsed / 1000);
										leftTime = Math.max(0, leftTime);
									}

								}

								if (!running) {
									resumeTimer();
								}

							}
						} else if (timerMode == 1) {
							synchronized (lock) {
								Log.d("ICYS,ServiceTimer", "inServiceTimer,startTime:"+startTime);
								Log.d("ICYS,ServiceTimer", "inServiceTimer,timeNow:"+timeNow);
								long timeElapsed = timeNow - startTime;
								// Count-up always recomputes as preTime plus whole elapsed
								// seconds, with no staleness limit. For example, 60 s saved and
								// 30500 ms elapsed gives 90.
								leftTime = preTime + (int) (timeElapsed / 1000);
								Log.d("ICYS,ServiceTimer", "inServiceTimer,timeElapsed:"+timeElapsed);
								Log.d("ICYS,ServiceTimer", "inServiceTimer,curTime:"+leftTime);
							}

							if (!running) {
								resumeTimer();
							}
						}
					}

				} else if (startTime == -2L) {
					if (status == 1) {
						stopService();
					}
					
				} else if (startTime == -1L) {
					// A cancelled timer is reported with state code 3 and the saved time, without
					// starting the tick.
					Intent intent = new Intent();
					String act = "net.renretix.eztimer.updatetimeaction";
					intent.setAction(act);
					intent.putExtra("LEFT_TIME", preTime);
					intent.putExtra("timer_mode", timerMode);
					intent.putExtra("timerstatecode", 3);
					sendBroadcast(intent);
					if (status == 1) {
						stopService();
					}
				}

			} catch (Exception ex) {
			}

		}
	};

	private class LoadThemeTask extends CallbackTask {

		@Override
		protected Object runInBackground(Integer... params) {
			return TimerPrefs.getThemeShadeColors(ServiceTimer.this);
		}

	}

	private CallbackTask.TaskCallback themeListener = new CallbackTask.TaskCallback() {

		@Override
		public void onStart() {

		}

		@Override
		public void onResult(Object info) {

			try {
				// Only index 0 is used. setInt only edits the RemoteViews held in notification, so
				// the colour appears on the next updateNotification.
				int[] themeColors = (int[]) info;
				if (notification != null) {
					notification.contentView
							.setInt(R.id.timer_notification_root,
									"setBackgroundColor", themeColors[0]);
				}
			} catch (Exception ex) {
			}
		}
	};

	private void loadThemeColors() {
		LoadThemeTask loadTask = new LoadThemeTask();
		loadTask.setListener(themeListener);
		loadTask.executeTask(0);
	}

	
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("ServiceTimer", "onBind");
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.d("ServiceTimer", "onCreate");
		running = false;
		timeOverHandled = false;
		leftTime = 0;
		timerMode = 2;
	}

	@Override
	public void onDestroy()
	{
		Log.d("ServiceTimer", "onDestroy");
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (notificationManager != null)
		{
			notificationManager.cancel(100);
		}

		stopForeground(true);

		if( lastIntent != null )
		{
			try
			{
				ReceiverWakeUpAlarm.completeWakefulIntent(lastIntent);
			}
			catch( Exception e )
			{}
		}
		super.onDestroy();
	}

	/**
	 * Handed to saveExecutor as a Runnable, so its run executes on the executor's thread rather
	 * than on a thread of its own.
	 */
	class SaveTimerStateThread extends Thread
	{
		private long startTime;
		private int preTime;
		private int preMode;
		
		public SaveTimerStateThread(long startTime, int preTime, int preMode)
		{
			this.startTime = startTime;
			this.preTime = preTime;
			this.preMode = preMode;
		}
		
		@Override
		public void run()
		{
			try {
				SharedPreferences preference = getSharedPreferences("timersettingtag_v5", MODE_PRIVATE);
				
				// Writes the three keys that ReadTimerStateTask reads. commit blocks until
				// written, and running on the executor keeps that off the main thread.
				preference.edit().putLong("timer_starttime", startTime)
						.commit();
				preference.edit().putInt("timer_pretime",preTime)
						.commit();
				preference.edit().putInt("timer_premode",preMode)
						.commit();
			} catch (Exception ex) {
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("ICYS,ServiceTimer", "onStartCommand");
		lastIntent = intent;
		if (intent == null)
		{
			Log.d("ICYS,ServiceTimer", "intent == null");
			// get current time left, and start counting
			ReadTimerStateTask rlt = new ReadTimerStateTask();
			rlt.setListener(updateListener);
			rlt.executeTask(0);
		}
		else
		{
			Bundle b = intent.getExtras();
			if (b == null)
			{
				Log.d("ICYS,ServiceTimer", "B == null");
				ReadTimerStateTask rlt = new ReadTimerStateTask();
				rlt.setListener(updateListener);
				rlt.executeTask(0);
			}
			else
			{
				// A missing type reads as 0 and matches no branch, so such a start only leaves the
				// service sticky.
				int actionType = b.getInt("Timer_event_type");
				Log.d("ICYS,ServiceTimer", "actionType:"+actionType);
				if (actionType == 1)
				{
					// A missing state defaults to 1, which pauses.
					int status = b.getInt("timerstatecode", 1);
					Log.d("ICYS,ServiceTimer", "status:"+status);
					// 1, 2, 5 and 6 pause, which drops the notification; 3 cancels and 4 resumes
					// with the values in the extras, and 7 stops the service only when idle.
					switch (status)
					{
						case 1:
							pauseTimer();
							break;
						case 2:
							pauseTimer();
							break;
						case 3:
							// States 3 and 4 take mode and time from the extras before acting, so
							// the saved record and the ticks use the caller's values. A missing
							// mode reads as 0, for which the tick changes nothing.
							timerMode = b.getInt("timer_mode");
							leftTime = b.getInt("LEFT_TIME",0);
							cancelTimer();

							break;
						case 4:
							timerMode = b.getInt("timer_mode");
							leftTime = b.getInt("LEFT_TIME",0);
							resumeTimer();
							break;
						case 5:
							pauseTimer();
							break;
						case 6:
							pauseTimer();
							break;
						case 7:
							if (!running) {
								stopService();
							}
							break;
					}
				}
				else if (actionType == 2)
				{
					ReadTimerStateTask rlt = new ReadTimerStateTask();
					rlt.setListener(updateListener);
					rlt.executeTask(1);
				}
				else if (actionType == 3)
				{
					ReadTimerStateTask rlt = new ReadTimerStateTask();
					rlt.setListener(updateListener);
					rlt.executeTask(1);
				}
				else if (actionType == 4)
				{
					ReadTimerStateTask rlt = new ReadTimerStateTask();
					rlt.setListener(updateListener);
					rlt.executeTask(1);
				}
			}

		}
		// START_STICKY asks the system to recreate the service after it is killed, passing a null
		// intent, which the first branch handles.
		return START_STICKY;
	}
}
