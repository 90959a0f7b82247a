/*
 * Keeps notes in a single SQLite table, created on first open, behind insert, update, delete and
 * query calls that address rows by _id. open must run before any other call, since only open sets
 * mDb, and close releases the helper afterwards. The date is written only by createNote, and
 * updateNote leaves it as it was.
 */
package com.drarara.notemngr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notes table: one row a note, with its title, body, date, image name (path), place (gps)
 * and audio name (music).
 */
public class NotesDbAdapter {

	private static final String DATABASE_NAME = "notemngr";
	private static final String DATABASE_TABLE = "notes";
	private static final int DATABASE_VERSION = 1;
	/**
	 * AUTOINCREMENT makes ids start at 1 in a fresh database and never reuse a deleted id; the
	 * tests rely on the first note having id 1.
	 */
	private static final String DATABASE_CREATE = "create table notes (_id integer primary key autoincrement, "
			+ "title text, body text, date text, path text, gps text, music text);";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public NotesDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public NotesDbAdapter open() {
		mDbHelper = new DatabaseHelper(mCtx);
		// getWritableDatabase runs DatabaseHelper.onCreate the first time the database file is
		// made.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long createNote(String title, String body, String date, String path, String gps, String music) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("date", date);
		values.put("path", path);
		values.put("gps", gps);
		values.put("music", music);
		// insert returns the new row id, or -1 if the row could not be added.
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean updateNote(long rowId, String title, String body, String path, String gps, String music) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("path", path);
		values.put("gps", gps);
		values.put("music", music);
		// True only when a row with that id existed; the date column is not touched.
		return mDb.update(DATABASE_TABLE, values, "_id=?", new String[] {Long.toString(rowId)}) > 0;
	}

	public boolean deleteNote(long rowId) {
		return mDb.delete(DATABASE_TABLE, "_id=?", new String[] {Long.toString(rowId)}) > 0;
	}

	public Cursor fetchAllNotes() {
		// No selection or order, so every row comes back; the projection has the _id, title and
		// date that the list adapter maps.
		return mDb.query(DATABASE_TABLE, new String[] {"_id", "title", "date"}, null, null, null, null, null);
	}

	public Cursor fetchNote(long rowId) {
		Cursor cursor = mDb.query(DATABASE_TABLE, null, "_id=?", new String[] {Long.toString(rowId)},
				null, null, null);
		// Positioned on the row so callers can read columns at once; for an unknown id the cursor
		// is empty and moveToFirst returns false.
		cursor.moveToFirst();
		return cursor;
	}
}
