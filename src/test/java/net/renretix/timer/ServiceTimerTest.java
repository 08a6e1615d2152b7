/*
 * Exercises ServiceTimer's restore, resync, end-of-timer and keep-alive behaviour. Each test
 * writes the saved start time, remaining time and mode into the service's preferences, runs the
 * service through a ServiceController, and reads what it leaves behind: update broadcasts, the
 * notification, alarms, jobs and wake locks. run keeps one service at a time, boot goes through
 * the boot broadcast, and the After method destroys any service still held.
 */
package net.renretix.timer;

import static net.renretix.timer.TestSupport.settle;
import static net.renretix.timer.TestSupport.startedServices;
import static net.renretix.timer.TestSupport.timerNotification;
import static net.renretix.timer.TestSupport.timing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Collections;
import java.util.List;

import net.renretix.timer.keepAlive.DaemonJobService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTimerTest {
    private static final String UPDATE_ACTION = "net.renretix.eztimer.updatetimeaction";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceTimer> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
    }

    private void save(long secondsAgo, int preTime, int mode) {
        // secondsAgo is in milliseconds: 60000 stores a start one minute back. Negative values are
        // stored as they are, as markers: -2 for paused and -1 for cancelled in restoreRules.
        long start = secondsAgo < 0 ? secondsAgo : System.currentTimeMillis() - secondsAgo;
        prefs().edit().putLong("timer_starttime", start).putInt("timer_pretime", preTime)
                .putInt("timer_premode", mode).commit();
    }

    /** Runs ServiceTimer with the intent, after destroying the one run before. */
    private ServiceTimer run(Intent intent) throws InterruptedException {
        // Destroying the previous service first keeps at most one alive, so checks read only the
        // newest.
        stopService();
        service = Robolectric.buildService(ServiceTimer.class, intent);
        service.create().startCommand(0, 1);
        settle();
        return service.get();
    }

    /** Boots: the boot broadcast reaches ReceiverInit, and the service start it asks for runs. */
    private ServiceTimer boot() throws InterruptedException {
        startedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The first service start recorded after the boot broadcast is the one that is run.
        return run(startedServices().get(0));
    }

    private static boolean notifying() {
        return timerNotification() != null;
    }

    private Intent lastUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest broadcast backwards and returns null when no update was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (UPDATE_ACTION.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void bootResumesARunningCountDownFromTheWallClock() throws Exception {
        // A 300 s count-down started 60 s ago should resume with 240 s left, saved back to
        // preferences and shown in a notification.
        save(60000, 300, 2);
        ServiceTimer timer = boot();
        assertTrue(notifying());
        assertFalse(shadowOf(timer).isStoppedBySelf());
        assertEquals(240, prefs().getInt("timer_pretime", 0));
    }

    @Test
    public void restoreRules() throws Exception {
        // Paused: the service stops.
        save(-2, 100, 2);
        assertTrue(shadowOf(boot()).isStoppedBySelf());
        assertFalse(notifying());

        // Cancelled: the saved time goes out with state 3.
        save(-1, 120, 2);
        assertTrue(shadowOf(boot()).isStoppedBySelf());
        Intent update = lastUpdate();
        assertEquals(3, update.getIntExtra("timerstatecode", 0));
        assertEquals(120, update.getIntExtra("LEFT_TIME", 0));

        // A count-down that ended more than 10 minutes ago is dropped.
        save(20 * 60000, 300, 2);
        // This 300 s count-down started 20 minutes ago, so it ended 15 minutes ago, past the
        // 10-minute limit.
        assertTrue(shadowOf(boot()).isStoppedBySelf());
        assertFalse(notifying());

        // Count-up goes on from the saved time plus the whole seconds since.
        save(45000, 100, 1);
        // 45 s after a saved 100 s, count-up is expected to resume at 145, still in mode 1.
        boot();
        assertEquals(145, prefs().getInt("timer_pretime", 0));
        assertEquals(1, prefs().getInt("timer_premode", 0));
    }

    @Test
    public void runningTimerResyncsOnlyPastThreeSeconds() throws Exception {
        run(timing(300));
        // Saved 2.5 s ago with the same time: within 3 s, so the timer keeps its own count.
        save(2500, 300, 2);
        // The restart with event type 4 meets a saved start 2.5 s back. A resync would make the
        // first tick read about 297; the expected 299 shows the service kept its own count.
        service.withIntent(new Intent(app, ServiceTimer.class).putExtra("Timer_event_type", 4)).startCommand(0, 2);
        // The first tick, 1.2 s after the start, reports one second less than the timer's own count.
        for (int i = 0; i < 20 && lastUpdate() == null; i++) {
            settle();
        }
        assertEquals(299, lastUpdate().getIntExtra("LEFT_TIME", 0));
    }

    @Test
    public void countDownReachingZeroOpensTheMainScreen() throws Exception {
        // A 1 s count-down. The loop settles up to 20 times, until an activity start appears.
        run(timing(1));
        Intent opened = null;
        for (int i = 0; i < 20 && opened == null; i++) {
            settle();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(AcMain.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing LEFT_TIME fail instead of passing as 0.
        assertEquals(0, lastUpdate().getIntExtra("LEFT_TIME", -1));
    }

    @Test
    public void wakeUpAlarmAndJobAtTheEndHoldAWakeLockUntilTheServiceEnds() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        run(timing(300));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The wake-up alarm should be set for the count-down's end, within 1000 ms of 300 s after
        // the start.
        assertEquals(end, alarm.triggerAtTime, 1000);
        // Job id 1 is expected to be pending, aimed at DaemonJobService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(DaemonJobService.class.getName(), job.getService().getClassName());

        // The phone slept: the saved start lies 290 s back while the service's own count did not move.
        save(290000, 300, 2);
        startedServices();
        // Firing the alarm should start ServiceTimer and leave a wake lock held.
        alarms.fireAlarm(alarm);
        settle();
        List<Intent> started = startedServices();
        assertEquals(ServiceTimer.class.getName(), started.get(0).getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Older broadcasts are cleared so that lastUpdate sees only ticks after the restart.
        shadowOf(app).clearBroadcastIntents();
        service.withIntent(started.get(0)).startCommand(0, 2);
        // A tick already on its way may still report the old count; the one after follows the wall clock.
        for (int i = 0; i < 20 && (lastUpdate() == null || lastUpdate().getIntExtra("LEFT_TIME", 0) > 100); i++) {
            settle();
        }
        // 300 s minus the 290 s that passed leaves about 10 s; 9 with a delta of 1 accepts 8 to
        // 10.
        assertEquals(9, lastUpdate().getIntExtra("LEFT_TIME", 0), 1);
        service.destroy();
        // Nulling the field keeps the After method from destroying the service a second time.
        service = null;
        assertFalse(lock.isHeld());
    }

    @Test
    public void alertStateBeforeAnyRunPausesTheFreshService() throws Exception {
        // Event type 1 with state 5, sent to a service that never ran, is expected to save -2, the
        // paused marker, as the start time.
        run(new Intent(app, ServiceTimer.class).putExtra("Timer_event_type", 1).putExtra("timerstatecode", 5));
        assertEquals(-2L, prefs().getLong("timer_starttime", 0));
    }

    @Test
    public void jobStartsTheServiceOnlyWhenItIsNotRunning() {
        DaemonJobService job = Robolectric.setupService(DaemonJobService.class);
        startedServices();
        // With no running services reported, one job run should make exactly one service start.
        job.onStartJob(null);
        assertEquals(1, startedServices().size());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceTimer.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Once ServiceTimer is reported as running, the next job run should start nothing.
        shadowOf(am).setServices(Collections.singletonList(running));
        job.onStartJob(null);
        assertTrue(startedServices().isEmpty());
    }
}
