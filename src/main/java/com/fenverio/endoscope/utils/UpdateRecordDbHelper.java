/*
 * Opens the update_record.db SQLite database at schema version 1 and defines its single
 * update_record table, keyed by ssid, with a version text and an int status. Any version change
 * drops the table and recreates it empty.
 */
package com.fenverio.endoscope.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateRecordDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "update_record";
	public static final String KEY_SSID = "ssid";
	public static final String KEY_VERSION = "version";
	public static final String KEY_STATUS = "status";
	private static final int VERSION = 1;
	private static final String DB_NAME = "update_record.db";

	
	public UpdateRecordDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * @param cxt
	 *            上下文
	 */
	public UpdateRecordDbHelper(Context cxt) {
		this(cxt, DB_NAME, null, VERSION);
	}

	/**
	 * @param cxt
	 *            上下文
	 * @param version
	 *            数据库版本
	 */
	public UpdateRecordDbHelper(Context cxt, int version) {
		// Opening with a version above the stored one runs onUpgrade on first access.
		this(cxt, DB_NAME, null, version);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ssid is the primary key, so each ssid can appear only once and a second insert with the
		// same ssid fails.
		String sql = "create table update_record(ssid varchar(50) primary key,version varchar(50),status int)";
		db.execSQL(sql);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored record is lost on upgrade, because the table is rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
