/*
 * Stores user records in an SQLite table named "userlist" and offers insert, update, delete, count
 * and list-all operations, matching rows by the unique name column. Each instance method opens a
 * writable database, runs one statement and closes it before returning, so no connection is held
 * between calls. The two static helpers build a helper from a Context, make one call and close it.
 * A null database handle yields 0 or an empty array rather than an exception.
 */
package com.bridezo.healthmonitor_md004;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridezo.healthmonitor_md004.DataProtocol.UserItem;

public class UserListDataBaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "userlist";
    private static final String TAG = "UserListDataBaseHelper";

    public UserListDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                  int version) {
        super(context, name, factory, version);
    }

    /**
     * The table name doubles as the database file name, and the schema version is fixed at 1.
     */
    public UserListDataBaseHelper(Context context) {
        super(context, TABLE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.i(TAG, "Create userLlist Database");
        // Because name is NOT NULL UNIQUE, update, delete and find all match by name, and
        // inserting a second user with an existing name fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + "id integer PRIMARY KEY AUTOINCREMENT, "
                + "name text NOT NULL UNIQUE,"
                + "password text,"
                + "sex integer, "
                + "age integer, "
                + "email text, "
                + "deviceid text,"
                + "boundaddr text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Password, email and boundaddr are left out when null, so those columns stay NULL, while
     * name, sex, age and deviceid are always put. The result is the new row id, -1 from
     * SQLiteDatabase.insert when the insert fails (for example on a duplicate name), or 0 when no
     * database handle is available.
     */
    public long insert(UserItem ui) {
        ContentValues cv = new ContentValues();
        cv.put("name", ui.name);
        if(ui.password != null){
            cv.put("password", ui.password);
        }
        cv.put("sex", ui.sex);
        cv.put("age", ui.age);
        if(ui.email != null) {
            cv.put("email", ui.email);
        }
        cv.put("deviceid", ui.deviceid);
        if(ui.boundaddr != null) {
            cv.put("boundaddr", ui.boundaddr);
        }

        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        rowId = db.insert(TABLE_NAME, null, cv);
        db.close();
        return rowId;
    }
	
	/**
	 * Overwrites the row whose name equals ui.name. Null or empty password, email and deviceid are
	 * not put, so their stored values are kept, while sex and age are always written. The result
	 * is the changed-row count, and it is 0 when the name is null or empty.
	 */
	public int update(UserItem ui) {
		int cnt = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		if(db == null) {
            return cnt;
        }
		if(ui.name != null && !"".equals(ui
				.name)) {
			ContentValues cv = new ContentValues();
			cv.put("name", ui.name);
			if (ui.password != null && !"".equals(ui
					.password)){
				cv.put("password", ui.password);
			}
            cv.put("sex", ui.sex);
            cv.put("age", ui.age);

			if (ui.email != null && !"".equals(ui
					.email)){
				cv.put("email", ui.email);
			}
			if (ui.deviceid != null && !"".equals(ui
					.deviceid)){
				cv.put("deviceid", ui.deviceid);
			}
			// Unlike the other optional fields, a missing boundaddr is written as an empty string,
			// which clears the stored address and also changes the caller's item.
			if(ui.boundaddr == null) {
				ui.boundaddr = "";
			}
			cv.put("boundaddr", ui.boundaddr);
			cnt = db.update(TABLE_NAME,cv, "name=?",new String[]{ui.name});
		}
		db.close();
		return cnt;
	}
	
	/**
	 * Since names are unique, the returned count is 0 or 1.
	 */
	public int delete(String name) {
		int cnt = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		if(db == null) {
            return cnt;
        }
		
		cnt = db.delete(TABLE_NAME, "name=?", new String[]{name});
        db.close();
		return cnt;
	}

    /**
     * Only the match count is read: 1 means the user exists, and 0 means it does not or that no
     * database handle was available.
     */
    public int find(String name) {
        int cnt = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        if(db == null) {
            return cnt;
        }

        Cursor c = db.query(TABLE_NAME, new String[]{"name"}, "name=?", new String[]{name}, null, null, null);
        if(c != null) {
            cnt = c.getCount();
            c.close();
        }
        db.close();
        return cnt;
    }

	/**
	 * The array is sized from the cursor count and filled in query order, and the id column is not
	 * read. When there is no database or cursor, the result is an empty array rather than null.
	 */
	public UserItem[] get() {
        SQLiteDatabase db = this.getWritableDatabase();
        UserItem[] users = {};
        if(db == null) {
            return users;
        }
        String[] col = {"name", "password", "sex", "age","email", "deviceid", "boundaddr"};
        Cursor c = db.query(TABLE_NAME, col, null, null, null, null, null);
        if(c != null) {
            int num = c.getCount();
            Debug.i(TAG, "user count " + num);
            users = new UserItem[num];
            int i = 0;
            while(c.moveToNext()) {
                UserItem u = new UserItem();
                u.name = c.getString(c.getColumnIndex("name"));
                u.password = c.getString(c.getColumnIndex("password"));
                u.sex = c.getInt(c.getColumnIndex("sex"));
                u.age = c.getInt(c.getColumnIndex("age"));
                u.email = c.getString(c.getColumnIndex("email"));
                u.deviceid = c.getString(c.getColumnIndex("deviceid"));
                u.boundaddr = c.getString(c.getColumnIndex("boundaddr"));
				users[i++] = u;
            }
            c.close();
        }
        db.close();
        return users;
	}
	
	/**
	 * Opens a helper, loads every user, then closes the helper before returning the array.
	 */
	public static UserItem[] getUserListFromDB(Context mContext) {
        UserListDataBaseHelper helper = new UserListDataBaseHelper(mContext);
        UserItem[] devArr = helper.get();
        helper.close();
		return devArr;
	}
	
	/**
	 * Writes ui back through update and returns the number of rows changed.
	 */
	public static int restoreUserInfo(Context mContext, UserItem ui) {
        UserListDataBaseHelper helper = new UserListDataBaseHelper(mContext);
		int cnt = helper.update(ui);
        helper.close();
		return cnt;
	}
	
}
