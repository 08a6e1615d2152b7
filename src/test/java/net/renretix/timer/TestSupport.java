package net.renretix.timer;

import static org.robolectric.Shadows.shadowOf;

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

    /** The status code of the last service start, or -1 when none came. */
    static int lastStatus() {
        List<Intent> started = startedServices();
        return started.isEmpty() ? -1 : started.get(started.size() - 1).getIntExtra("timerstatecode", -1);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
