/*
 * Keeps short messages in the SQLite table user_message, one row for each UserMessage with
 * matching columns. query maps the rows of any SQL that returns these column names back to
 * UserMessage objects, insert writes one message, and delete removes rows named by a
 * comma-separated id list. SQLiteOpenHelper opens the database on first use.
 */
package com.allavel.user.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The local copy of the user's short messages: table user_message.
 */
public class UserMessageSqlLiteHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "user_message.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "user_message";

	public UserMessageSqlLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ID is the integer primary key, so the message's own id becomes the row id.
		db.execSQL("create table " + TABLE + " (ID integer primary key, TYPE integer, STATUS integer,"
				+ " FROMUSERNAME text, TOUSERNAME text, CONTENT text, MSGDATE text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored message and starts with an empty table.
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}

	/**
	 * sql must return the columns ID, TYPE, STATUS, FROMUSERNAME, TOUSERNAME, CONTENT and MSGDATE
	 * (for example "select *"), or getColumnIndexOrThrow throws. args bind the sql's ? marks.
	 */
	public List<UserMessage> query(String sql, String[] args) {
		List<UserMessage> result = new ArrayList<UserMessage>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				UserMessage um = new UserMessage();
				um.setId(c.getLong(c.getColumnIndexOrThrow("ID")));
				um.setType(c.getInt(c.getColumnIndexOrThrow("TYPE")));
				um.setStatus(c.getInt(c.getColumnIndexOrThrow("STATUS")));
				um.setFromusername(c.getString(c.getColumnIndexOrThrow("FROMUSERNAME")));
				um.setTousername(c.getString(c.getColumnIndexOrThrow("TOUSERNAME")));
				um.setContent(c.getString(c.getColumnIndexOrThrow("CONTENT")));
				um.setDate(c.getString(c.getColumnIndexOrThrow("MSGDATE")));
				result.add(um);
			}
		} finally {
			// Closing in finally releases the cursor even when a column is missing.
			c.close();
		}
		return result;
	}

	public void insert(UserMessage um) {
		ContentValues v = new ContentValues();
		v.put("ID", um.getId());
		v.put("TYPE", um.getType());
		v.put("STATUS", um.getStatus());
		v.put("FROMUSERNAME", um.getFromusername());
		// A broadcast has no receiver; the given SQL looks for it with TOUSERNAME =''.
		v.put("TOUSERNAME", um.getTousername() == null ? "" : um.getTousername());
		v.put("CONTENT", um.getContent());
		v.put("MSGDATE", um.getDate());
		// insertOrThrow throws an SQLException for an ID already stored, instead of returning -1.
		getWritableDatabase().insertOrThrow(TABLE, null, v);
	}

	/** ids: one id ("5") or several joined with ',' ("0,5,9"). */
	public void delete(String ids) {
		// Null or blank input deletes nothing.
		if (ids == null || ids.trim().length() == 0) return;
		String[] args = ids.split(",");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].trim();
			// One mark per id: "0,5,9" gives "ID in (?,?,?)" with the trimmed args "0", "5", "9".
			marks.append(i == 0 ? "?" : ",?");
		}
		getWritableDatabase().delete(TABLE, "ID in (" + marks + ")", args);
	}
}
