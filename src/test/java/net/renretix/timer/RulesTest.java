/*
 * Asserts how comma-separated colour strings are parsed, both directly and through stored
 * preferences. Then checks how timers are listed and deleted in a database opened just for the
 * test.
 */
package net.renretix.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.renretix.timer.db.TimerColumns;
import net.renretix.timer.db.TimerDao;
import net.renretix.timer.db.TimerDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: theme colour parsing and the saved timers' order. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final int[] DEFAULT_THEME = {0xFF1C8DC1, 0xFF5CC7E9};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeColours() {
        // In these cases, an empty string or a bad colour falls back to the default pair, a single
        // colour gives {0, 0}, and exactly two valid colours come back as given.
        assertArrayEquals(DEFAULT_THEME, TimerPrefs.parseShadeColors(""));
        assertArrayEquals(DEFAULT_THEME, TimerPrefs.parseShadeColors("#FF000000,notacolour"));
        assertArrayEquals(new int[] {0, 0}, TimerPrefs.parseShadeColors("#FF000000"));
        assertArrayEquals(new int[] {0xFF000000, 0xFFFFFFFF}, TimerPrefs.parseShadeColors("#FF000000,#FFFFFFFF"));

        // With nothing stored the getter returns the default pair. Three stored colours give {0,
        // 0}, the same as a single colour.
        assertArrayEquals(DEFAULT_THEME, TimerPrefs.getThemeShadeColors(app));
        TimerPrefs.setThemeShadeColors(app, "#FF000000,notacolour");
        assertArrayEquals(DEFAULT_THEME, TimerPrefs.getThemeShadeColors(app));
        TimerPrefs.setThemeShadeColors(app, "#FF000000,#FFFFFFFF,#FF000000");
        assertArrayEquals(new int[] {0, 0}, TimerPrefs.getThemeShadeColors(app));
    }

    @Test
    public void timersListByOrderThenNewestFirst() {
        // A null name makes SQLiteOpenHelper open an in-memory database, so each run starts with
        // no rows.
        SQLiteDatabase db = new TimerDbHelper(app, null, null, 1).getWritableDatabase();
        long first = TimerDao.insertTimer(timer("first"), db);
        TimerDao.insertTimer(timer("second"), db);
        ContentValues pinned = new ContentValues();
        pinned.put(TimerColumns.columnName, "pinned");
        // The row with order -1 is expected to list ahead of the two rows the DAO inserted. Among
        // those two, the newer one, second, comes before first.
        pinned.put(TimerColumns.columnOrder, -1);
        db.insert("timer_times", null, pinned);

        assertEquals("pinned second first", names(db));
        // deleteTimer returns the number of rows removed: 0 for an id that does not exist, 1 for
        // first's id.
        assertEquals(0, TimerDao.deleteTimer("999", db));
        assertEquals(1, TimerDao.deleteTimer(String.valueOf(first), db));
        assertEquals("pinned second", names(db));
        db.close();
    }

    private static TimerItem timer(String label) {
        TimerItem item = new TimerItem();
        item.label = label;
        item.durationSeconds = 60;
        return item;
    }

    private static String names(SQLiteDatabase db) {
        StringBuilder names = new StringBuilder();
        Cursor c = TimerDao.queryTimers(db);
        while (c.moveToNext()) {
            names.append(names.length() == 0 ? "" : " ").append(c.getString(c.getColumnIndex(TimerColumns.columnName)));
        }
        c.close();
        return names.toString();
    }
}
