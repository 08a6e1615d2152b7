package net.renretix.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.renretix.timer.db.DbManager;

import org.robolectric.RuntimeEnvironment;

/** Lets background tasks and posted work finish, and sends touches the way a finger does. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper while background tasks and threads finish, without moving its clock. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the main looper's clock on, running what falls due (layout, animations, delays). */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * DbManager keeps one instance per process, and Robolectric keeps the class between tests:
     * drop it, so that each test opens the database of its own application.
     */
    static void freshDatabase() throws Exception {
        Field manager = DbManager.class.getDeclaredField("theManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Every service start since the last call, oldest first. */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** The last service start since the last call. */
    static Intent lastStarted() {
        List<Intent> started = startedServices();
        return started.get(started.size() - 1);
    }

    /** The status code of the last service start since the last call. */
    static int lastStatus() {
        return lastStarted().getIntExtra("timerstatecode", -1);
    }

    /** The start that AcMain sends ServiceTimer to count down the given seconds. */
    static Intent timing(int seconds) {
        return new Intent(RuntimeEnvironment.getApplication(), ServiceTimer.class).putExtra("Timer_event_type", 1)
                .putExtra("timerstatecode", 4).putExtra("timer_mode", 2).putExtra("LEFT_TIME", seconds);
    }

    /** ServiceTimer's notification, or null when none shows. */
    static Notification timerNotification() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
