/*
 * Keeps one shared DbManager per process that owns a TimerDbHelper and caches the writable
 * database it opens. Callers get the instance through getInstance and call openDatabase before
 * use. After close, the next openDatabase opens the database again.
 */
package net.renretix.timer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbManager {
    private static DbManager theManager = null;

    private TimerDbHelper helper = null;
    private SQLiteDatabase database = null;

    private DbManager(Context context, String dbName, int version) {
        helper = new TimerDbHelper(context, dbName , null , version);
    }

    /**
     * Synchronized so two threads cannot both build a manager. The context passed on the first
     * call creates the helper, and contexts passed later are ignored.
     */
    public static synchronized DbManager getInstance(Context context) {
        if (theManager == null) {
            theManager = new DbManager(context, "time_db_v1", 1);
        }

        return theManager;
    }

    public SQLiteDatabase openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }

        return database;
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns null until openDatabase has run, and still returns the closed database after close.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

}
