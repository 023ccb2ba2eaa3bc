package com.talvabex.pairmatchonline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One row a stage in "stages". stage is the zero-based stage index and the key, so the INSERT OR
 * REPLACE statements keep one row a stage; star and time may be NULL for a stage just opened.
 */
public class DBHelperForSingleGame extends SQLiteOpenHelper {
	public DBHelperForSingleGame(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE stages (stage INTEGER PRIMARY KEY, open INTEGER, star INTEGER, time INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
