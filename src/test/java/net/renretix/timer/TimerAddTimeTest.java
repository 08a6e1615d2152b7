/*
 * Drives TimerAddTime by dragging its minute and second wheels and typing a name, then reads the
 * saved row straight from the database and, in one test, from the main screen's drawer list. Wheel
 * moves are relative to the start: the minute wheel starts at 30 and the second wheel at 0, so
 * addTime(2, 15, ...) gives 32:15 and addTime(-3, 0, ...) gives 27:00. Before each test the
 * DbManager instance is dropped, so the test's rows land in a database of its own application.
 */
package net.renretix.timer;

import static net.renretix.timer.TestSupport.settle;
import static net.renretix.timer.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.renretix.timer.db.DbManager;
import net.renretix.timer.db.TimerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerAddTimeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabase() throws Exception {
        TestSupport.freshDatabase();
    }

    /** Drags the wheel up by the given number of items. */
    private static void scroll(View wheel, int items) {
        // The wheel is five items tall.
        float item = wheel.getHeight() / 5f;
        // The touch starts at y 200 and moves up by items times the item height; a negative count
        // drags down. With a 500-pixel wheel, each item is 100 pixels, so 2 items moves the touch
        // to y 0.
        touch(wheel, MotionEvent.ACTION_DOWN, 10, 200);
        touch(wheel, MotionEvent.ACTION_MOVE, 10, 200 - items * item);
        touch(wheel, MotionEvent.ACTION_UP, 10, 200 - items * item);
    }

    /**
     * The screen is returned unsaved, so each test chooses save or cancel itself.
     */
    private TimerAddTime addTime(int minuteItems, int secondItems, String name) {
        TimerAddTime screen = Robolectric.buildActivity(TimerAddTime.class).setup().get();
        scroll(screen.findViewById(R.id.timer_addtime_wheelview_min), minuteItems);
        scroll(screen.findViewById(R.id.timer_addtime_wheelview_sec), secondItems);
        ((EditText) screen.findViewById(R.id.timer_addtime_et_name)).setText(name);
        return screen;
    }

    /** The newest stored row: {name, seconds}, or null when there is none. */
    private String[] newestRow() {
        DbManager manager = DbManager.getInstance(app);
        Cursor c = TimerDao.queryTimers(manager.openDatabase());
        try {
            // Both columns are read as strings; itemtime holds total seconds, which is why the
            // test compares it with String.valueOf.
            return c.moveToFirst() ? new String[] {c.getString(c.getColumnIndex("itemname")), c.getString(c.getColumnIndex("itemtime"))} : null;
        } finally {
            // The cursor and then the manager are closed on every path, including when the table
            // is empty.
            c.close();
            manager.close();
        }
    }

    @Test
    public void savesTheWheelsTimeAndTheNameAndTheDrawerListsIt() throws Exception {
        TimerAddTime screen = addTime(2, 15, "Tea");
        screen.findViewById(R.id.timer_addtime_head_llbt_save).performClick();
        assertTrue(screen.isFinishing());
        // The minute wheel starts at 30: two items on is 32 minutes.
        assertEquals("Tea", newestRow()[0]);
        // 32 minutes and 15 seconds is 1935 seconds.
        assertEquals(String.valueOf(32 * 60 + 15), newestRow()[1]);

        AcMain main = Robolectric.buildActivity(AcMain.class).setup().get();
        settle();
        main.findViewById(R.id.timer_main_ibt_list).performClick();
        // Moving the clock 100 ms lets the drawer open and the list lay out its rows.
        TestSupport.advance(100);
        // Child 0 is the top row; with a fresh database, the only timer saved is this one.
        View row = ((ListView) main.findViewById(R.id.lv)).getChildAt(0);
        assertEquals("Tea", ((TextView) row.findViewById(R.id.time_item_timelist_tv_name)).getText().toString());
        // The list shows the stored seconds as minutes:seconds.
        assertEquals("32:15", ((TextView) row.findViewById(R.id.time_item_timelist_tv_time)).getText().toString());
    }

    @Test
    public void blankNameStoresTheDefaultNameAndCancelStoresNothing() {
        // Three items down from 30 is 27 minutes; an empty name should be replaced by the default
        // name.
        TimerAddTime screen = addTime(-3, 0, "");
        screen.findViewById(R.id.timer_addtime_head_llbt_save).performClick();
        assertEquals(app.getString(R.string.ac_timer_addtime_defaultname), newestRow()[0]);
        assertEquals(String.valueOf(27 * 60), newestRow()[1]);

        // If cancel stored this timer, it would be the newest row, so the default name still being
        // newest shows that nothing was saved.
        screen = addTime(1, 1, "Never");
        screen.findViewById(R.id.timer_addtime_head_llbt_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.ac_timer_addtime_defaultname), newestRow()[0]);
    }
}
