/*
 * Owns the launcher.db SQLite file, which holds one message table with five text columns.
 * SQLiteOpenHelper calls onCreate when the file is first created, and checkTables can be called
 * later to create the table if it is absent. onUpgrade does nothing, so a version change keeps the
 * existing schema.
 */
package com.ellanix.workon_tablet.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBbase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "launcher.db";
	public static final int DATABASE_VERSION = 1;

	public static final String TABLE_MESSAGE	 		= "message_table";

	public static final String COLUMN_MESSAGE_MESSAGE = "message";
	public static final String COLUMN_MESSAGE_SENDER = "sender";
	public static final String COLUMN_MESSAGE_SENDDATE = "send_date";
	public static final String COLUMN_MESSAGE_RECEIVEDATE = "recieve_date";
	public static final String COLUMN_MESSAGE_TIME = "time";


	/**
	 * This statement is shared by createTable and checkTable, so a column change made here applies
	 * to both paths.
	 */
	String mCreateQuery_MESSAGE_TABLE = 
			"CREATE TABLE " + TABLE_MESSAGE + " ("
					+ "   " + COLUMN_MESSAGE_MESSAGE			+ " text,"
					+ "   " + COLUMN_MESSAGE_SENDER			+ " text,"
					+ "   " + COLUMN_MESSAGE_SENDDATE			+ " text,"		//send date
					+ "   " + COLUMN_MESSAGE_RECEIVEDATE		+ " text,"		//receive date
					+ "   " + COLUMN_MESSAGE_TIME             + " text"
					+ " )";




	public DBbase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * 테이블을 삭제한다.
	 *   
	 * @param db
	 * @param tableName
	 */
	public void dropTable(SQLiteDatabase db, String tableName) {
		db.execSQL("drop table " + tableName);
	}
	

	/**
	 * 각각의 테이블을 생성한다.
	 * 
	 * @param db
	 */
	private void createTable(SQLiteDatabase db) {
		db.execSQL(mCreateQuery_MESSAGE_TABLE);
	}

	/**
	 * 테이블이 없을 경우 생성한다. 
	 */
	public void checkTables() {
		checkTable(mCreateQuery_MESSAGE_TABLE, 		TABLE_MESSAGE);

	}

	private void checkTable(String createQuery, String tableName) {
		SQLiteDatabase readable = getReadableDatabase();
		// sqlite_master lists one row per table, so a count of zero means message_table does not
		// exist yet.
		Cursor cursor = readable.rawQuery("select tbl_name from sqlite_master where type = 'table' and tbl_name = '" + tableName + "'", null);
		if (cursor.getCount() == 0) {
			SQLiteDatabase writable = getWritableDatabase();
			writable.execSQL(createQuery);
			writable.close();
		}
		cursor.close();
		readable.close();
	}

	/**
	 * Left empty, so opening with a higher version makes no schema changes.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


}
