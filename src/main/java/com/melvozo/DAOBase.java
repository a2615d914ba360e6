package com.melvozo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table access classes: holds the context and the database opened through
 * DataBaseHandler.
 */
public abstract class DAOBase {
	protected SQLiteDatabase mDb = null;
	private DataBaseHandler mHandler = null;
	protected Context context;

	public DAOBase(Context pContext) {
		this.context = pContext;
		this.mHandler = new DataBaseHandler(pContext);
	}

	public void open() {
		mDb = mHandler.getWritableDatabase();
	}

	public void openRead() {
		mDb = mHandler.getReadableDatabase();
	}

	public void close() {
		mDb.close();
	}
}
