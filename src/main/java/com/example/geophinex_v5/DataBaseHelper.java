/*
 * Keeps one SQLite table of scan records. onCreate builds scan_table, and insertData adds a row
 * whose file_status is 0. getAllData and getData read rows back as cursors, and update_file_status
 * rewrites the status of every row with a given id. The schema version is fixed at 1, and
 * onUpgrade drops the table, so an upgrade loses every stored scan.
 */
package com.example.geophinex_v5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the stored scans. Column order is the one backupViewReport.viewData reads: 0 s_no,
 * 1 id, 2 time stamp, 3 min depth, 4 max depth, 5 tbhd, 6 client name, 7 location, 8 notes,
 * 9 h_range, 10 file status.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "geophinex.db";
    public static final String TABLE_NAME = "scan_table";

    public DataBaseHelper(Context context) {
        // Raising the version from 1 makes SQLiteOpenHelper call onUpgrade, which deletes all
        // rows. The null factory means default cursors are used.
        super(context, DATABASE_NAME, null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps s_no values rising and never reused. Every data column except
        // file_status is TEXT, so depths and ranges come back as the strings that were stored.
        db.execSQL("create table " + TABLE_NAME + " (s_no INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, time_stamp TEXT, "
                + "min_depth TEXT, max_depth TEXT, tbhd TEXT, client_name TEXT, location TEXT, notes TEXT, "
                + "h_range TEXT, file_status INTEGER)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }
    public boolean insertData(String id, String time_stamp, String min, String max, String tbhd,
                              String client_name, String location, String notes, String h_range) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("time_stamp", time_stamp);
        values.put("min_depth", min);
        values.put("max_depth", max);
        values.put("tbhd", tbhd);
        values.put("client_name", client_name);
        values.put("location", location);
        values.put("notes", notes);
        values.put("h_range", h_range);
        // Each new row starts at file_status 0. The tests read 0 after a fresh insert and 1 after
        // a successful upload.
        values.put("file_status", 0);
        // SQLiteDatabase.insert returns -1 on failure, so false means no row was stored.
        return getWritableDatabase().insert(TABLE_NAME, null, values) != -1;
    }
    public Cursor getAllData() {
        // There is no ORDER BY, so row order is whatever SQLite returns. The caller must close the
        // cursor.
        return getWritableDatabase().rawQuery("select * from " + TABLE_NAME, null);
    }
    public Cursor getData(String s_no) {
        // s_no is bound as text, and the INTEGER key's affinity makes "2" match row 2. An unknown
        // s_no gives an empty cursor.
        return getWritableDatabase().rawQuery("select * from " + TABLE_NAME + " where s_no = ?", new String[]{s_no});
    }
    /**
     * Rows are matched by id, not s_no, so every row sharing the id changes. The status string "1"
     * is stored as 1 by the INTEGER column.
     */
    public void update_file_status(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("file_status", status);
        getWritableDatabase().update(TABLE_NAME, values, "id = ?", new String[]{id});
    }
}
