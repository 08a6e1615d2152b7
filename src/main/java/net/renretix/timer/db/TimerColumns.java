/*
 * Column names and the create statement for the timer_times table, which stores each timer's
 * order, duration and name under an auto-incremented id.
 */
package net.renretix.timer.db;

public class TimerColumns {
    public static String columnId = "_id";          //id具有唯一性
    public static String columnOrder = "itemorder";
    public static String columnName = "itemname";
    public static String columnTime = "itemtime";

    public static String createTableSql = "CREATE TABLE IF NOT EXISTS timer_times (" +
            columnId + " integer primary key autoincrement," +
            columnOrder + " integer," +
            columnTime + " integer," +
            columnName + " text" +
            ")";
}
