/*
 * Stores users (username, nick, avatar) in a local SQLite table through the shared DbOpenHelper.
 * It can save one user, replace the whole table with a list, or delete by username. Each method
 * gets a writable database itself and silently does nothing if it is not open.
 */
package com.syvelin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvelin.user.User;

import java.util.List;

public class UserDao {
	public static final String TABLE_NAME = "uers";
	/**
	 * The username value is the column that deleteContact matches on.
	 */
	public static final String COLUMN_NAME_ID = "username";
	public static final String COLUMN_NAME_NICK = "nick";
	public static final String COLUMN_NAME_AVATAR = "avatar";

	private DbOpenHelper dbHelper;

	private Context context;

	public UserDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
		this.context = context;
	}
	
	//保存单个user
	public void saveContact(User user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_ID, user.getUsername());
		// A null nick or avatar leaves the column out, so a replaced row takes the table default
		// rather than keeping an earlier value.
		if (user.getNick() != null)
			values.put(COLUMN_NAME_NICK, user.getNick());
		if (user.getAvatar() != null)
			values.put(COLUMN_NAME_AVATAR, user.getAvatar());
		
		if (db.isOpen()) {
			db.replace(TABLE_NAME, null, values);
		}

	}

	//保存User列表
	public void saveContactList(List<User> contactList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Every existing row is removed first, so an empty list leaves the table empty and
			// users missing from the list are dropped.
			db.delete(TABLE_NAME, null, null);
			for (User user : contactList) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME_ID, user.getUsername());
				if (user.getNick() != null)
					values.put(COLUMN_NAME_NICK, user.getNick());
				if (user.getAvatar() != null)
					values.put(COLUMN_NAME_AVATAR, user.getAvatar());

				db.replace(TABLE_NAME, null, values);
			}
		}
	}
	//删除user
	public void deleteContact(String username){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{username});
		}
	}
	
}
