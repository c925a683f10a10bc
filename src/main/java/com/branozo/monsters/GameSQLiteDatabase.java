/*
 * Gives the game one-shot SQLite access by file path. Each static method opens the database at the
 * given path, runs a single statement and closes it again in its finally block, so no connection
 * is kept between calls. SQL errors are printed and turned into a fallback return value (false or
 * an empty string) instead of being thrown. Query results come back as a JSON array string with
 * one object per row.
 */
package com.branozo.monsters;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSQLiteDatabase {
    /**
     * Looks the name up in sqlite_master, which lists the schema entries. Because of
     * CREATE_IF_NECESSARY, a path with no file gets an empty database and the method returns false
     * instead of an error. tableCount only records whether any row matched.
     */
    static boolean isTableExists(String path, String table) {
        int tableCount = 0;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            cursor = sqLiteDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(table)});
            if (cursor != null && cursor.getCount() > 0) {
                tableCount = 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return tableCount != 0;
    }

	/**
	 * Returns false only when a SQLException is caught. Opening without CREATE_IF_NECESSARY means
	 * a path with no existing file fails to open, which also lands in the catch and yields false.
	 */
	static boolean execSQL(String path, String sql) {
        boolean ok = true;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase=SQLiteDatabase.openDatabase(path,null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            sqLiteDatabase.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            if (sqLiteDatabase != null){
                sqLiteDatabase.close();
            }
        }
        return ok;
    }

    /**
     * Each row becomes an object keyed by column name, with values read through getString, so
     * every value is text: a row (id=3, name='Orc') becomes {"id":"3","name":"Orc"}. putOpt skips
     * null values, so NULL columns are left out of the object. A repeated column name keeps the
     * last value. No rows or any error returns "" rather than "[]".
     */
    static String querySQL(String path, String sql) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        String json = "";
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            cursor = sqLiteDatabase.rawQuery(sql,null);
            if (cursor != null && cursor.getCount() > 0) {
                JSONArray jsonArray = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        jsonObject.putOpt(cursor.getColumnName(i), cursor.getString(i));
                    }
                    jsonArray.put(jsonObject);
                }
                json = jsonArray.toString();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return json;
    }
}
