/*
 * Stores push messages in the local SQLite message table and reads them back as pages of
 * PushRecord objects. Each method gets its database from the DBbase helper that the constructor
 * creates. insertMessage and deleteLastMessage write to the table directly. getMessageList builds
 * a query and passes it to the synchronized execute, which turns each row into a map of column
 * names to strings before the rows are copied into PushRecord objects.
 */
package com.ellanix.workon_tablet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellanix.workon_tablet.model.PushRecord;
import com.ellanix.workon_tablet.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CodeUtil {

	public static final long INSERT_FAIL	= -1;
	public static final long INSERT_OK		= 0;
 
	private DBbase mDbHelper;

	public CodeUtil(Context context) {
		mDbHelper = new DBbase(context);
	}



	/**
	 * The time column is filled here from DateUtil.getDate(null), not from the model, and
	 * deleteLastMessage compares that column against SQLite date(). insertOrThrow returns the new
	 * row id and throws SQLException on failure rather than returning -1.
	 */
	public long insertMessage(PushRecord model) {

		ContentValues 	values;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		values = new ContentValues();
		values.put(DBbase.COLUMN_MESSAGE_MESSAGE, 			model.getMessage());
		values.put(DBbase.COLUMN_MESSAGE_SENDER, 			model.getSender());
		values.put(DBbase.COLUMN_MESSAGE_SENDDATE,			model.getSendDate());
		values.put(DBbase.COLUMN_MESSAGE_RECEIVEDATE,		model.getReceiveDate());
		values.put(DBbase.COLUMN_MESSAGE_TIME,              DateUtil.getDate(null));

		return db.insertOrThrow(DBbase.TABLE_MESSAGE, null, values);
	}

	public ArrayList<PushRecord> getMessageList(int offset, int limit){
		String 							query;
		ArrayList<PushRecord> 			list;
		ArrayList<HashMap<String, Object>> 	listTmp;
		HashMap<String, Object> 			map;
		PushRecord 						model;

		query = "SELECT message, sender, send_date, recieve_date, time FROM " + DBbase.TABLE_MESSAGE;
		query += " ORDER BY recieve_date DESC";
		// SQLite reads LIMIT a,b as offset a and then count b, so offset 20 with limit 10 returns
		// the 21st to 30th newest rows by receive date.
		query += " LIMIT " + offset + "," + limit;

		listTmp = execute(query);
		list = new ArrayList<PushRecord>();

		for (int i = 0; i < listTmp.size(); i++) {
			map = listTmp.get(i);
			model = new PushRecord();
			model.put(DBbase.COLUMN_MESSAGE_MESSAGE, 	map.get(DBbase.COLUMN_MESSAGE_MESSAGE).toString());
			model.put(DBbase.COLUMN_MESSAGE_SENDER, 	map.get(DBbase.COLUMN_MESSAGE_SENDER).toString());
			model.put(DBbase.COLUMN_MESSAGE_SENDDATE,	map.get(DBbase.COLUMN_MESSAGE_SENDDATE).toString());
			// The receive date goes into the model under the key recv_date, not under its column
			// name.
			model.put("recv_date",		map.get(DBbase.COLUMN_MESSAGE_RECEIVEDATE).toString());
			model.put(DBbase.COLUMN_MESSAGE_TIME,               map.get(DBbase.COLUMN_MESSAGE_TIME).toString());

			list.add(model);
		}

		return list;
	}


	public void deleteLastMessage(int storeLimit) {

		String 			query;
		SQLiteDatabase 	db = mDbHelper.getWritableDatabase();

		query = "DELETE FROM " + DBbase.TABLE_MESSAGE;
		// With storeLimit 3 the bound is date('now', '+1 month', '-4 month'), which is three
		// months before today. Rows whose time text sorts before that date are deleted.
		query += " WHERE " + DBbase.COLUMN_MESSAGE_TIME + " < date('now', '+1 month', '-" + (storeLimit+1) + " month');";

		db.execSQL(query);
	}

	/**
	 * Every column is read as a string and a null value is stored as an empty string. The cursor
	 * and the database are closed in finally, so they are released even when reading fails.
	 */
	private synchronized ArrayList<HashMap<String, Object>> execute(String sql) {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		try {
			String columnName, value;
			int columnCount = cursor.getColumnCount();

			while (cursor.moveToNext()) {
				HashMap<String, Object> values = new HashMap<String, Object>();
				for (int i = 0; i < columnCount; i++) {
					columnName = null;
					value = null;

					try {
						columnName = cursor.getColumnName(i);
						value = cursor.getString(i);
					} catch(NullPointerException e) {
						e.printStackTrace();
					}

					if (columnName != null) {
						values.put(columnName, value == null? "" : value);
					}
				}
				list.add(values);
			}
		} finally  {
			cursor.close();
			db.close();
		}

		return list;        
	}
}
