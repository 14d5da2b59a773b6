package com.fenrovia.mymap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the search database. Its table lr holds one row per place: the
 * place's sequence number as _id, its display name and a description.
 */
class SearchDbHelper extends SQLiteOpenHelper {
	final SearchPanel panel;

	SearchDbHelper(SearchPanel panel, Context context) {
		// Version 1; raising it runs onUpgrade, which drops the table and all its rows.
		super(context, "search.db", null, 1);
		this.panel = panel;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id column name is the one Android's cursor adapters expect.
		db.execSQL("CREATE TABLE lr (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT)");
	}

	/**
	 * The table is rebuilt from the map on every load, so an old one is simply dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS lr");
		onCreate(db);
	}
}
