/*
 * Static helpers that insert, delete and list rows of timer_times on a database handle the caller
 * supplies.
 */
package net.renretix.timer.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.renretix.timer.TimerItem;

public class TimerDao {

    /**
     * Every new row gets order 0, so queryTimers ranks new rows by id alone. Returns the new row
     * id, or -1 if the insert fails.
     */
    public static long insertTimer(TimerItem item, SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put(TimerColumns.columnName, item.label);
        values.put(TimerColumns.columnTime, item.durationSeconds);
        values.put(TimerColumns.columnOrder, 0);
        return db.insert("timer_times", TimerColumns.columnId, values);
    }

    public static int deleteTimer(String itemId, SQLiteDatabase db){
        return db.delete("timer_times", TimerColumns.columnId + "=?",
                new String[]{itemId});
    }

    /**
     * Lowest order comes first, and within one order the newest id comes first. The caller owns
     * the returned cursor and must close it.
     */
    public static Cursor queryTimers(SQLiteDatabase db) {
        return db.rawQuery("select * " +
                " from timer_times" +
                " order by " + TimerColumns.columnOrder + " asc, " + TimerColumns.columnId + " desc", null);
    }
}
