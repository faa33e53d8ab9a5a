/*
 * Stores the signed-in user and a few per-user settings in a local SQLite database opened through
 * SQLiteOpenHelper. Only the user table is built in onCreate; user_scheduling, user_dashboard and
 * racing are created the first time one of their write methods runs and check_table, which looks
 * the name up in sqlite_master, reports it missing. Each of those write methods follows one
 * pattern: update the existing table, or else create it and insert a first row. The query methods
 * return a Cursor or a count, and callers read user columns by index, so column order in the user
 * schema matters.
 */
package com.zalbedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "pergas.db";

    public DbHelper(Context context) {
        // Uses schema version 1 and the default cursor factory; raising this number makes
        // onUpgrade run on the next open.
        super(context, DB_NAME, null, 1);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);

        // Opening the writable database here forces creation, so onCreate runs inside this
        // constructor rather than on first use.
        this.getWritableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column positions are relied on elsewhere: index 1 is username, 2 is password and 6 is
        // grade_id.
        db.execSQL("CREATE TABLE user" +
                "(user_id TEXT ," +
                "username TEXT," +
                "password TEXT," +
                "name TEXT," +
                "family TEXT," +
                "mobile TEXT," +
                "grade_id INTEGER," +
                "gender TEXT," +
                "avatar TEXT," +
                "status TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // user_dashboard is dropped and will be rebuilt lazily by update_dashboard;
        // user_scheduling and racing are not touched here.
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS user_dashboard");
        onCreate(db);
    }

    /**
     * All values arrive as strings; grade_id lands in an INTEGER column, where SQLite's type
     * affinity stores numeric text as an integer. Returns false only when insert reports -1.
     */
    public boolean insert_user(String user_id, String username, String password, String name, String family, String mobile, String grade_id, String gender, String avatar, String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", user_id);
        contentValues.put("username", username);
        contentValues.put("password", password);
        contentValues.put("name", name);
        contentValues.put("family", family);
        contentValues.put("mobile", mobile);
        contentValues.put("grade_id", grade_id);
        contentValues.put("gender", gender);
        contentValues.put("avatar", avatar);
        contentValues.put("status", status);
        long result = db.insert("user", null, contentValues);
        return result != -1;
    }

    public boolean check_user_scheduling(String user_id, String planning) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        boolean success = check_table("user_scheduling");
        long result;
        if (success) {
            contentValues.put("planning", planning);
            // update returns the number of changed rows. When no row matches, a new row is
            // inserted for this user.
            result = db.update("user_scheduling ", contentValues, "user_id = ?", new String[]{user_id});
            if (result == 0) {
                contentValues.put("user_id", user_id);
                result = db.insert("user_scheduling", null, contentValues);
            }

        } else {
            // First call for any user: the table does not exist yet, so it is created and this
            // user's row becomes its first row.
            db.execSQL("CREATE TABLE user_scheduling(user_id TEXT," +
                    "planning TEXT)");
            contentValues.put("user_id", user_id);
            contentValues.put("planning", planning);
            result = db.insert("user_scheduling", null, contentValues);

        }
        // result is either a changed-row count from update or a row id from insert; only -1 from
        // insert is treated as failure.
        return result != -1;
    }

    public boolean update_dashboard(String test, String test_order, String test_full, String chart_lesson, String chart_lesson_value, String chart_test, String chart_test_value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        boolean success = check_table("user_dashboard");
        long result;
        if (success) {
            contentValues.put("test", test);
            contentValues.put("test_order", test_order);
            contentValues.put("test_full", test_full);
            contentValues.put("chart_lesson", chart_lesson);
            contentValues.put("chart_lesson_value", chart_lesson_value);
            contentValues.put("chart_test", chart_test);
            contentValues.put("chart_test_value", chart_test_value);
            // No where clause, so every row is overwritten; the table is meant to hold the single
            // row inserted when it was created.
            result = db.update("user_dashboard", contentValues, null, null);
        } else {
            db.execSQL("CREATE TABLE user_dashboard(test TEXT," +
                    "test_order TEXT," +
                    "test_full TEXT," +
                    "chart_lesson TEXT," +
                    "chart_lesson_value TEXT," +
                    "chart_test TEXT," +
                    "chart_test_value TEXT)");
            contentValues.put("test", test);
            contentValues.put("test_order", test_order);
            contentValues.put("test_full", test_full);
            contentValues.put("chart_lesson", chart_lesson);
            contentValues.put("chart_lesson_value", chart_lesson_value);
            contentValues.put("chart_test", chart_test);
            contentValues.put("chart_test_value", chart_test_value);
            result = db.insert("user_dashboard", null, contentValues);
        }
        return result != -1;
    }
    /**
     * The cursor is already moved to the first row, so callers can read columns straight away and
     * must close it themselves.
     */
    public Cursor query_user() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "SELECT * FROM user where (status='0' or status='1') ";
        Cursor cur = database.rawQuery(sql, null);
        cur.moveToFirst();
        return cur;
    }
    /**
     * Same filter as query_user, but the cursor is left before the first row; callers must move it
     * before reading.
     */
    public Cursor query_user_active() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "SELECT * FROM user where (status='0' or status='1') ";
        return database.rawQuery(sql, null);
    }
    public int query_user_degree_race() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "SELECT * FROM user where (status='0' or status='1') ";
        int degree = 0;
        Cursor cur = database.rawQuery(sql, null);
        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            // Reads grade_id from column 6 of the first matching user. For example, "1008" gives 1
            // and "1005" gives 0; with no matching user the result stays 0.
            String grade_id = cur.getString(6);
            if ((grade_id.equals("1006")) || (grade_id.equals("1007")) || (grade_id.equals("1008")) || (grade_id.equals("1009")) || (grade_id.equals("1010")) || (grade_id.equals("1011"))) {
                degree = 1;
            } else {
                degree = 0;
            }
        }
        if (cur != null) {
            cur.close();
        }
        return degree;
    }
    public Cursor query_table(String name) {
        SQLiteDatabase database = this.getWritableDatabase();
        // The table name is spliced into the SQL text because placeholders cannot bind
        // identifiers; the cursor is positioned on the first row.
        String sql = "SELECT * FROM " + name;
        Cursor cur = database.rawQuery(sql, null);
        cur.moveToFirst();
        return cur;
    }
    public Integer count_table(String key) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Counts rows by fetching the whole table and taking the cursor size.
        String sql = "select * from " + key + " ";
        Cursor cur = database.rawQuery(sql, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
    public Integer query_check_row(String tbl_name, String column, String cod) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the value is bound as a parameter; table and column names are concatenated into the
        // statement.
        String sql = "select * from " + tbl_name + " where " + column + "=?  ";
        Cursor cursor = db.rawQuery(sql, new String[]{cod});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    public void query_delete_row(String tbl_name, String column, String cod) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row of the table whose column equals cod.
        db.delete(tbl_name, column + "=?", new String[]{cod});
    }
    /**
     * When from is "from_setting", only status changes; any other value updates hour and minutes.
     * Both updates apply to every row.
     */
    public void query_racing(String h, String min, String status, String from) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        boolean success = check_table("racing");
        if (success) {
            if (from.equals("from_setting")) {
                contentValues.put("status", status);
                db.update("racing", contentValues, null, null);
            } else {
                contentValues.put("hour", h);
                contentValues.put("minutes", min);
                db.update("racing", contentValues, null, null);
            }

        } else {
            db.execSQL("CREATE TABLE racing(hour TEXT," +
                    "minutes TEXT," +
                    "status TEXT)");
            contentValues.put("hour", h);
            contentValues.put("minutes", min);
            // On creation the status argument is ignored and status starts as "1".
            contentValues.put("status", "1");
            db.insert("racing", null, contentValues);
        }
    }

    public boolean check_table(String table_name) {
        boolean table_exist = false;
        SQLiteDatabase db = this.getWritableDatabase();
        // sqlite_master lists the schema objects; any returned row means the named table exists.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{table_name});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                table_exist = true;
                cursor.close();
            }
            cursor.close();
        }
        return table_exist;
    }


}
