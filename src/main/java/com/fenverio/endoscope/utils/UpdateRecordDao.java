/*
 * Stores and reads update records, each made of an ssid, a version and a status, in the SQLite
 * table that UpdateRecordDbHelper defines. The constructor opens a writable database once and
 * keeps it until closeDB. add inserts a batch; updateInfo and deleteRecord find rows by ssid.
 * query and queryBySsid turn cursor rows into UpdateRecordInfo objects, and queryTheCursor and
 * getAll hand the raw Cursor back to the caller.
 */
package com.fenverio.endoscope.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenverio.endoscope.data.UpdateRecordInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateRecordDao {
	private static final String TAG = "UpdateRecordDao";
	private UpdateRecordDbHelper helper;
	private SQLiteDatabase db;

	public UpdateRecordDao(Context context) {
		helper = new UpdateRecordDbHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 添加数据
	 */
	public void add(List<UpdateRecordInfo> recordInfos) {
		// The transaction makes the batch all or nothing. ssid is the primary key, so a duplicate
		// makes execSQL throw, and endTransaction without success rolls back every insert in the
		// batch. The positional VALUES rely on the table's column order: ssid, version, status.
		db.beginTransaction();
		try {
			for (UpdateRecordInfo recordInfo : recordInfos) {
				db.execSQL("INSERT INTO update_record VALUES(?, ?, ?)",
						new Object[] {recordInfo.ssid,recordInfo.version,recordInfo.status });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Changes only version and status on the row whose ssid matches. If no row matches, nothing
	 * changes and no row is inserted.
	 */
	public void updateInfo(UpdateRecordInfo recordInfo) {
		ContentValues cv = new ContentValues();
		cv.put(UpdateRecordDbHelper.KEY_VERSION, recordInfo.version);
		cv.put(UpdateRecordDbHelper.KEY_STATUS, recordInfo.status);
		db.update(UpdateRecordDbHelper.TABLE_NAME,cv,"ssid = ?",new String[] { recordInfo.ssid });
	}
	

	/**
	 * 删除一个
	 * 
	 */
	public void deleteRecord(UpdateRecordInfo recordInfo) {
		// Deleting an ssid that has no row is a no-op.
		db.delete(UpdateRecordDbHelper.TABLE_NAME, "ssid = ?",new String[] { recordInfo.ssid });
	}

	/**
	 * An empty table gives an empty list. Columns are looked up by name, so their order in the
	 * table does not matter here.
	 */
	public List<UpdateRecordInfo> query() {
		ArrayList<UpdateRecordInfo> recordInfos = new ArrayList<UpdateRecordInfo>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			UpdateRecordInfo recordInfo = new UpdateRecordInfo();
			recordInfo.ssid = c.getString(c.getColumnIndex(UpdateRecordDbHelper.KEY_SSID));
			recordInfo.version = c.getString(c.getColumnIndex(UpdateRecordDbHelper.KEY_VERSION));
			recordInfo.status = c.getInt(c.getColumnIndex(UpdateRecordDbHelper.KEY_STATUS));
			Log.i(TAG, "recordInfo.ssid:"+recordInfo.ssid);
			Log.i(TAG, "recordInfo.version:"+recordInfo.version);
			Log.i(TAG, "recordInfo.status:"+recordInfo.status);
			recordInfos.add(recordInfo);
		}
		c.close();
		return recordInfos;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryTheCursor() {
		Cursor c = db.rawQuery("SELECT * FROM update_record", null);
		return c;
	}

	public UpdateRecordInfo queryBySsid(String ssid) {
		UpdateRecordInfo recordInfo = null;
		StringBuilder buf = new StringBuilder("SELECT ssid, version, status FROM ");
		buf.append(UpdateRecordDbHelper.TABLE_NAME);
		buf.append(" WHERE ssid=?");

		String[] args = { ssid };
		Cursor c = db.rawQuery(buf.toString(), args);
		// Because ssid is the primary key there is at most one row; with none, the method returns
		// null.
		if (c.moveToNext()) {
			recordInfo = new UpdateRecordInfo();
			recordInfo.ssid = c.getString(c.getColumnIndex(UpdateRecordDbHelper.KEY_SSID));
			recordInfo.version = c.getString(c.getColumnIndex(UpdateRecordDbHelper.KEY_VERSION));
			recordInfo.status = c.getInt(c.getColumnIndex(UpdateRecordDbHelper.KEY_STATUS));
		}
		c.close();
		return recordInfo;
	}

	/**
	 * where and orderBy are appended as SQL text with no bound arguments, and a null for either
	 * leaves that clause out. The caller must close the cursor.
	 */
	public Cursor getAll(String where, String orderBy) {
		StringBuilder buf = new StringBuilder("SELECT ssid, version, status FROM ");
		buf.append(UpdateRecordDbHelper.TABLE_NAME);
		if (where != null) {
			buf.append(" WHERE ");
			buf.append(where);
		}
		if (orderBy != null) {
			buf.append(" ORDER BY ");
			buf.append(orderBy);
		}
		return db.rawQuery(buf.toString(), null);
	}

	/**
	 * Every other method uses this same db, so the instance cannot be used after this call.
	 */
	public void closeDB() {
		db.close();
	}

}
