/*
 * Drives the main timer screen under Robolectric through touches, update broadcasts and a real
 * ServiceTimer, and checks the clock text, the intents started toward the service and side effects
 * such as vibration, the drawer, hints and sounds. Each test gets a fresh database first. start
 * builds the activity and lets its looper settle, and drag, pull and sendTime feed it gestures and
 * broadcasts. When runService has built a service, the controller is kept in a field so the After
 * method can destroy it. Several checks poll settle in loops bounded to 20 rounds, because the
 * service's ticks need time to arrive.
 */
package net.renretix.timer;

import static net.renretix.timer.TestSupport.advance;
import static net.renretix.timer.TestSupport.settle;
import static net.renretix.timer.TestSupport.startedServices;
import static net.renretix.timer.TestSupport.timerNotification;
import static net.renretix.timer.TestSupport.touch;
import static net.renretix.timer.TestSupport.lastStarted;
import static net.renretix.timer.TestSupport.lastStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renretix.timer.db.DbManager;
import net.renretix.timer.helper.WakeUpScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AcMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AcMain> controller;
    private AcMain activity;
    /**
     * Set only by runService; while it is null the After method has nothing to destroy.
     */
    private ServiceController<ServiceTimer> service;

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Setup creates, starts and resumes the activity. The settle and the 100 ms advance then let
     * work posted during setup run before a test reads the screen.
     */
    private AcMain start() throws InterruptedException {
        controller = Robolectric.buildActivity(AcMain.class).setup();
        activity = controller.get();
        settle();
        advance(100);
        return activity;
    }

    private String timeText() {
        return ((TextView) activity.findViewById(R.id.timer_main_tv_time)).getText().toString();
    }

    /** The clock centre: the top of the lower container, which startLayout puts there. */
    private int centerY() {
        View down = activity.findViewById(R.id.timer_main_rlc_down);
        return ((RelativeLayout.LayoutParams) down.getLayoutParams()).topMargin;
    }

    /** Drags the handle from the clock centre through the given heights, as fractions of it. */
    private void drag(boolean release, float... fractions) {
        View handle = activity.findViewById(R.id.timer_main_ll_handle);
        // Every gesture starts at the clock centre, and fraction f ends at y f * c. With c = 600,
        // a fraction of 0.5 ends at y 300 and 0 ends at y 0.
        int c = centerY();
        touch(handle, MotionEvent.ACTION_DOWN, 200, c);
        for (float f : fractions) {
            touch(handle, MotionEvent.ACTION_MOVE, 200, f * c);
        }
        // Tests that only read the clock text leave the finger down; tests that read the started
        // intent release it at the last position.
        if (release) {
            touch(handle, MotionEvent.ACTION_UP, 200, fractions[fractions.length - 1] * c);
        }
    }

    private void runService(Intent intent) {
        // The service is built with the intent the activity sent, so it receives the same extras.
        service = Robolectric.buildService(ServiceTimer.class, intent);
        service.create().startCommand(0, 1);
    }

    /** Pulls the time text down by 100 px and lets it spring back. */
    private void pull() {
        View time = activity.findViewById(R.id.timer_main_tv_time);
        touch(time, MotionEvent.ACTION_DOWN, 50, 100);
        touch(time, MotionEvent.ACTION_MOVE, 50, 200);
        touch(time, MotionEvent.ACTION_UP, 50, 200);
        advance(600);
    }

    /**
     * Uses the action and extra keys the service's update broadcasts carry; settle lets the
     * broadcast be delivered before the caller checks the screen.
     */
    private void sendTime(int seconds, int mode, int state) throws InterruptedException {
        app.sendBroadcast(new Intent("net.renretix.eztimer.updatetimeaction").putExtra("LEFT_TIME", seconds)
                .putExtra("timer_mode", mode).putExtra("timerstatecode", state));
        settle();
    }

    private TextView tip() {
        return (TextView) activity.findViewById(R.id.timer_main_tv_operationtip);
    }

    @Test
    public void startsWithTheClockAtZeroAndAsksTheServiceToReload() throws Exception {
        start();
        assertEquals("00:00", timeText());
        // The first service start carries event type 4, the reload request named in the test.
        assertEquals(4, startedServices().get(0).getIntExtra("Timer_event_type", 0));
    }

    @Test
    public void statusBarTintIsAddedOnKitKat() throws Exception {
        start();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int views = decor.getChildCount();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to KitKat only around this call and restored in finally, so later
        // tests see the real value even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            WakeUpScheduler.setStatusBarTint(activity);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one more decor child is expected: the tint view added on KitKat.
        assertEquals(views + 1, decor.getChildCount());
    }

    @Test
    public void dragCurveSnapsToItsStepsAndTopBandCountsUp() throws Exception {
        start();
        // Times snap to the nearest multiple of their step: 7.2 gives 7, 24 gives 25 and 76.8
        // gives 80. 27 is only 2 from the shown 25, under the step of 5, so the text stays. None
        // of these drags is released.
        drag(false, 0.8f);   // 7.2 minutes on the curve: step 1
        assertEquals("07:00", timeText());
        drag(false, 0.5f);   // 24: step 5
        assertEquals("25:00", timeText());
        drag(false, 0.465f); // 27: less than one step away, so it stays
        assertEquals("25:00", timeText());
        drag(false, 0.2f);   // 76.8: step 10
        assertEquals("80:00", timeText());
        drag(false, 0f);     // the top band
        assertEquals("+\u221E", timeText());
    }

    @Test
    public void dragStartsCountDownThatTheServiceTicks() throws Exception {
        start();
        drag(true, 0.5f);
        Intent intent = lastStarted();
        // Releasing at half height asks for state 4 in mode 2, with the 25 minutes sent as 1500
        // seconds.
        assertEquals(4, intent.getIntExtra("timerstatecode", 0));
        assertEquals(2, intent.getIntExtra("timer_mode", 0));
        assertEquals(1500, intent.getIntExtra("LEFT_TIME", 0));

        // The polling loop below stops after 20 rounds, so a tick that never arrives fails the
        // assertions instead of hanging the test.
        runService(intent);
        // The first tick comes 1.2 s after the start.
        for (int i = 0; i < 20 && "25:00".equals(timeText()); i++) {
            settle();
        }
        // The notification's remote views are inflated into a new FrameLayout so that its time
        // text can be read like any other view.
        View shown = timerNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("24:59", ((TextView) shown.findViewById(R.id.timer_notification_tv_time)).getText().toString());
        assertEquals("24:59", timeText());
    }

    @Test
    public void dragIntoTopBandStartsCountUp() throws Exception {
        start();
        // Fraction 0 lands in the top band, so the start asks for mode 1 and the clock stays at
        // 00:00.
        drag(true, 0f);
        Intent intent = lastStarted();
        assertEquals(4, intent.getIntExtra("timerstatecode", 0));
        assertEquals(1, intent.getIntExtra("timer_mode", 0));
        assertEquals("00:00", timeText());
    }

    @Test
    public void pullPausesAndResumesTiming() throws Exception {
        start();
        drag(true, 0.5f);
        runService(lastStarted());
        pull();
        // The first pull should ask for state 3. That intent is handed to the running service as
        // start id 2, after which no timer notification is expected.
        Intent pause = lastStarted();
        assertEquals(3, pause.getIntExtra("timerstatecode", 0));
        service.withIntent(pause).startCommand(0, 2);
        assertNull(timerNotification());
        // A second pull is expected to send state 4 again, resuming the timer.
        pull();
        assertEquals(4, lastStatus());
    }

    @Test
    public void zeroLeftAlertsVibratesAndReportsTheEnd() throws Exception {
        // Vibration on alert is switched on before the activity starts.
        TimerPrefs.setAlertVibrate(app, true);
        start();
        // The start-up requests are read off first, so the status checks below concern what the
        // zero-time broadcast causes.
        startedServices();
        // Zero seconds left in mode 2 with state 4 ends a count-down. It should show the
        // stop-alert tip, report state 5 and start vibrating.
        sendTime(0, 2, 4);
        assertEquals(View.VISIBLE, tip().getVisibility());
        assertEquals(app.getString(R.string.fg_tip_pulldown_stop_alert), tip().getText().toString());
        assertEquals(5, lastStatus());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The first alert length is 5 one-second ticks.
        Thread.sleep(5300);
        // The 5.3 s sleep is 300 ms longer than the 5 ticks. After it, state 7 and a stopped
        // vibrator are expected.
        settle();
        assertEquals(7, lastStatus());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void pullDuringAlertResets() throws Exception {
        start();
        // A pull while the alert shows should reset the clock to 00:00 and hide the tip.
        sendTime(0, 2, 4);
        pull();
        assertEquals("00:00", timeText());
        assertEquals(View.INVISIBLE, tip().getVisibility());
    }

    @Test
    public void drawerListsSamplesStartsDeletesAndClosesOnBack() throws Exception {
        start();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer);
        View drawer = activity.findViewById(R.id.navigation_view);
        assertFalse(layout.isDrawerOpen(drawer));
        // The list button opens the drawer, but its slide has to be played before isDrawerOpen
        // reports true.
        activity.findViewById(R.id.timer_main_ibt_list).performClick();
        slide(layout);
        assertTrue(layout.isDrawerOpen(drawer));
        ListView list = (ListView) activity.findViewById(R.id.lv);
        // The fresh database holds three sample timers. Row 0 is Nap at 30 minutes, row 2 is 60
        // minutes.
        assertEquals(3, list.getCount());
        assertEquals("Nap", rowText(list, 0, R.id.time_item_timelist_tv_name));
        assertEquals("30:00", rowText(list, 0, R.id.time_item_timelist_tv_time));
        assertEquals("60:00", rowText(list, 2, R.id.time_item_timelist_tv_time));

        startedServices();
        // Clicking row 1 should close the drawer and start a 2400-second timer, 40 minutes, which
        // the clock then shows.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        slide(layout);
        assertFalse(layout.isDrawerOpen(drawer));
        assertEquals(2400, startedServices().get(0).getIntExtra("LEFT_TIME", 0));
        assertEquals("40:00", timeText());

        activity.findViewById(R.id.timer_main_ibt_list).performClick();
        slide(layout);
        // Long-clicking the first row opens a confirm dialog. Its positive button should delete
        // the row from both the list and the timer_times table, leaving Workout first.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        advance(100);
        assertEquals(2, list.getCount());
        assertEquals("Workout", rowText(list, 0, R.id.time_item_timelist_tv_name));
        SQLiteDatabase db = DbManager.getInstance(app).openDatabase();
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "timer_times"));
        db.close();

        // Back with the drawer open should close the drawer, not finish the activity.
        activity.onBackPressed();
        slide(layout);
        assertFalse(layout.isDrawerOpen(drawer));
        assertFalse(activity.isFinishing());
    }

    /** Plays the drawer's slide frame by frame, as drawing would: each frame computes its scroll. */
    private static void slide(DrawerLayout layout) {
        // 60 frames of 16 ms give the slide about 960 ms to finish.
        for (int i = 0; i < 60; i++) {
            advance(16);
            layout.computeScroll();
        }
    }

    /**
     * Reads the row through getChildAt, so the row has to be laid out as a child of the list.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void firstHintShowsASecondAfterResetAndATouchRemovesIt() throws Exception {
        start();
        // Starting runs the main looper's clock past the second after the reset.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.timer);
        // The hint is expected as the container's last child. The help steps read 10000 once it
        // shows, and a single touch on it removes it.
        int views = container.getChildCount();
        View hint = container.getChildAt(views - 1);
        assertEquals(app.getString(R.string.g_helptip_step1),
                ((TextView) hint.findViewById(R.id.timer_wg_help_tv_tip)).getText().toString());
        assertEquals("10000", TimerPrefs.getHelpSteps(app));
        touch(hint, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(views - 1, container.getChildCount());
    }

    @Test
    public void waterDropsPlayOnRippleRepeatsOnlyWhenTheSettingIsOn() throws Exception {
        TimerPrefs.setHelpSteps(app, "11111");
        start();
        // A released drag starts timing. Within 2.1 s, one of the water drop sounds should have
        // played.
        drag(true, 0.5f);
        advance(2100);
        assertTrue(dropPlayed());

        TimerPrefs.setWaterdropSound(app, false);
        // Pause and resume run after the setting is turned off. The two pulls then pause and
        // resume timing, and played sounds are cleared so that only later plays count.
        controller.pause().resume();
        settle();
        pull();
        pull();
        dropPool().clearPlayed();
        advance(2100);
        assertFalse(dropPlayed());
    }

    private ShadowSoundPool dropPool() throws Exception {
        // soundPool is a private field of AcMain, so it is read by reflection to reach its shadow.
        Field field = AcMain.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(activity));
    }

    private boolean dropPlayed() throws Exception {
        ShadowSoundPool pool = dropPool();
        // Any one of the six drop sounds counts as played.
        for (int id : new int[] {R.raw.waterdrop_2, R.raw.waterdrop_5, R.raw.waterdrop_6,
                R.raw.waterdrop_8, R.raw.waterdrop_9, R.raw.waterdrop_10}) {
            if (pool.wasResourcePlayed(id)) {
                return true;
            }
        }
        return false;
    }
}
