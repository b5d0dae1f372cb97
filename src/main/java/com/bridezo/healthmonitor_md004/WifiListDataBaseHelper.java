/*
 * Stores the Wi-Fi settings sent to the monitor in a SQLite table, one row per SSID, and reads
 * them back. insert adds a new SSID, update rewrites the other four columns of a stored one, find
 * reports whether an SSID is stored, and get rebuilds a WifiSettings from its row. No cursor or
 * database handle outlives a call, so the methods can be called in any order. A caller that might
 * resend a known SSID can call find first, because insert on a stored SSID is refused by the
 * UNIQUE constraint.
 */
package com.bridezo.healthmonitor_md004;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridezo.healthmonitor_md004.DataProtocol.WifiSettings;

/**
 * SQLite helper for the "wifilist" table, one row per sent Wi-Fi setting keyed by the unique
 * SSID. Each method opens its own writable database and closes it before returning.
 */
public class WifiListDataBaseHelper extends SQLiteOpenHelper {

    /**
     * Every query, insert and update in this class targets this one table.
     */
    public static final String TABLE_NAME = "wifilist";
    private static final String TAG = "WifiListDataBaseHelper";

    public WifiListDataBaseHelper(Context context) {
        // The table name doubles as the database file name, at schema version 1.
        super(context, TABLE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.i(TAG, "Create wifilist Database");
        // ssid is NOT NULL UNIQUE; update, get and find all match rows by ssid.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + "id integer PRIMARY KEY AUTOINCREMENT, "
                + "ssid text NOT NULL UNIQUE,"
                + "pskmode integer, "
                + "psk text,"
                + "ipmode integer, "
                + "ip text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the new row id, -1 if SQLite rejects the row (for example a duplicate SSID), or 0 if
     * no database was opened.
     */
    public long insert(WifiSettings ws) {
        // The SSID is written into the row here, whereas update uses it only to pick the row.
        ContentValues cv = new ContentValues();
        cv.put("ssid", ws.mSSID);
        cv.put("pskmode", ws.mPSKMode);
        cv.put("psk", ws.mPSK);
        cv.put("ipmode", ws.mIPMode);
        cv.put("ip", ws.mIP);

        // rowId stays 0 only on the early return; otherwise db.insert replaces it with the new id
        // or -1.
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        rowId = db.insert(TABLE_NAME, null, cv);
        // Closing here is undone by the next getWritableDatabase call, which reopens the database.
        db.close();
        return rowId;
    }

    /**
     * Overwrites every column of the row with the same SSID. Returns the number of rows updated.
     */
    public int update(WifiSettings ws) {
        int cnt = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null) {
            return cnt;
        }
        ContentValues cv = new ContentValues();
        cv.put("pskmode", ws.mPSKMode);
        cv.put("psk", ws.mPSK);
        cv.put("ipmode", ws.mIPMode);
        cv.put("ip", ws.mIP);
        // ssid is not in cv, so the key never changes; a WifiSettings whose SSID is not stored
        // updates 0 rows and adds nothing.
        cnt = db.update(TABLE_NAME, cv, "ssid=?", new String[]{ws.mSSID});
        db.close();
        return cnt;
    }

    /**
     * Returns 1 when ssid is stored, and 0 when it is not or no database was opened, so a caller
     * can tell whether insert would hit the UNIQUE constraint.
     */
    public int find(String ssid) {
        int cnt = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null) {
            return cnt;
        }

        // Because ssid is unique, the count is 0 or 1.
        Cursor c = db.query(TABLE_NAME, new String[]{"ssid"}, "ssid=?", new String[]{ssid}, null, null, null);
        // The count is read before closing, because a closed cursor can no longer report it.
        if(c != null) {
            cnt = c.getCount();
            c.close();
        }
        db.close();
        return cnt;
    }

    /**
     * Returns the saved settings for ssid with flag 0, or default settings (empty SSID) when no row
     * matches.
     */
    public WifiSettings get(String ssid) {
        // Starting from the default object means a failed open or a missing row still returns a
        // usable WifiSettings, never null.
        WifiSettings ws = new WifiSettings();
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null) {
            return ws;
        }
        // Columns are found by name with getColumnIndex below, so their order in this array does
        // not affect the read.
        String[] col = {"ssid", "pskmode", "psk", "ipmode", "ip"};
        Cursor c = db.query(TABLE_NAME, col, "ssid=?", new String[]{ssid}, null, null, null);
        if(c != null) {
            // moveToFirst is false on an empty result, which leaves the default; at most one row
            // can match, since ssid is unique.
            if(c.moveToFirst()) {
                // The sixth argument is always 0 here, because the table has no column for it.
                ws = new WifiSettings(c.getString(c.getColumnIndex("ssid")),
                        c.getInt(c.getColumnIndex("pskmode")),
                        c.getString(c.getColumnIndex("psk")),
                        c.getInt(c.getColumnIndex("ipmode")),
                        c.getString(c.getColumnIndex("ip")), 0);
            }
            c.close();
        }
        db.close();
        return ws;
    }
}
