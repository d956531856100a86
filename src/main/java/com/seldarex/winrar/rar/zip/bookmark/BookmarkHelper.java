/*
 * Stores bookmarked files in a local SQLite table keyed by absolute path, with the file name kept
 * alongside. Writes go through addBookmark, updateBookmark and deleteBookmark, and reads go
 * through isBookmark, getAllBookmarks and getBookmarksCount. Every lookup matches on the absolute
 * path of the FileInfoEx's file, so two objects for the same path count as the same bookmark.
 */
package com.seldarex.winrar.rar.zip.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "arc_db";

	private static final String TABLE_BOOKMARKS = "arc_bookmarks";

	private static final String KEY_NAME = "name"; // file name
	private static final String KEY_PATH = "path"; // file path

	public BookmarkHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Path is the first column and the primary key, so a path appears at most once and
		// getAllBookmarks can read it as column 0.
		String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARKS + "(" + KEY_PATH + " TEXT PRIMARY KEY,"
				+ KEY_NAME + " TEXT" + ")";
		db.execSQL(CREATE_BOOKMARK_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any schema version change drops the table, so all saved bookmarks are lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
		onCreate(db);
	}

	public void addBookmark(FileInfoEx fex) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, fex.file.getName());
		// A path already stored breaks the primary key, so insert adds no second row for it.
		values.put(KEY_PATH, fex.file.getAbsolutePath());

		// Inserting Row
		db.insert(TABLE_BOOKMARKS, null, values);
		db.close(); // Closing database connection
	}

	public boolean isBookmark(FileInfoEx fex) {

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_BOOKMARKS, new String[] { KEY_PATH, KEY_NAME }, KEY_PATH + "=?",
				new String[] { fex.file.getAbsolutePath() }, null, null, null, null);

		boolean hasResult = false;
		if (cursor != null) {
			// Any matching row means the file is bookmarked; with the path as primary key the
			// count is 0 or 1.
			hasResult = cursor.getCount() > 0;
			cursor.close();
		}
		return hasResult;
	}

	public List<FileInfoEx> getAllBookmarks() {
		List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				// Only the path column is read back; the stored name is not used to build the
				// FileInfoEx.
				String path = cursor.getString(0);
				File f = new File(path);
				FileInfoEx fex = new FileInfoEx(f);
				fexList.add(fex);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// return bookmark list
		return fexList;
	}

	public int getBookmarksCount() {
		// Counts by fetching every row and reading the cursor size.
		String countQuery = "SELECT  * FROM " + TABLE_BOOKMARKS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public int updateBookmark(FileInfoEx bm, String newName) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, newName);

		// updating row
		return db.update(TABLE_BOOKMARKS, values, KEY_PATH + " = ?", new String[] { bm.file.getAbsolutePath() });
	}

	public void deleteBookmark(FileInfoEx bookmark) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_BOOKMARKS, KEY_PATH + " = ?", new String[] { bookmark.file.getAbsolutePath() });
		db.close();
	}

}
