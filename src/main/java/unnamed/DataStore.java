/*
 * Keeps the browser's two saved lists in an SQLite file: every page visit as its own row in
 * history, and each saved tab as the bytes of a Parcel holding that tab's Bundle in tabs. saveTabs
 * replaces the whole tabs table in one transaction, and load reads it back in _id order into the
 * activity's static savedTabs. Visits are added one row at a time, read newest first and deleted
 * by any WHERE clause that callers pass in.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcel;

import com.syvofen.nakedbrowser.NakedBrowserActivity;

import java.util.ArrayList;

/**
 * The app's database: the pages visited and the tabs that were open when the app last stopped.
 */
public final class DataStore extends SQLiteOpenHelper {
	public DataStore(final Context context) {
		// Version 1 with an empty onUpgrade, so raising this number would leave existing tables
		// exactly as they are.
		super(context, "browser.db", null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// url has no unique constraint, so each visit adds a row and a page visited twice has two
		// rows.
		db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, url TEXT NOT NULL, title TEXT NOT NULL, time INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE tabs (_id INTEGER PRIMARY KEY, state BLOB NOT NULL)");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {}

	/**
	 * Opens the database and reads the saved tabs into NakedBrowserActivity.savedTabs.
	 */
	public void load() {
		final ArrayList<Bundle> tabs = new ArrayList<Bundle>();
		// Rows come back in _id order, which is the order saveTabs inserted them, because each
		// save first deletes every row.
		final Cursor c = getReadableDatabase().query("tabs", new String[] { "state" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				final byte[] bytes = c.getBlob(0);
				final Parcel parcel = Parcel.obtain();
				parcel.unmarshall(bytes, 0, bytes.length);
				// unmarshall leaves the read position at the end of the data, so it must be
				// rewound before readBundle.
				parcel.setDataPosition(0);
				tabs.add(parcel.readBundle(getClass().getClassLoader()));
				parcel.recycle();
			}
		} finally {
			c.close();
		}
		// The static list is replaced whole; with no rows it becomes an empty list, not null.
		NakedBrowserActivity.savedTabs = tabs;
	}

	public void open() {
		// The first writable open creates the file and runs onCreate.
		getWritableDatabase();
	}

	public void saveTabs(final ArrayList<Bundle> tabs) {
		final SQLiteDatabase db = getWritableDatabase();
		// If any insert throws, setTransactionSuccessful is never reached and endTransaction rolls
		// back the delete too, so the old tabs survive.
		db.beginTransaction();
		try {
			db.delete("tabs", null, null);
			for (final Bundle state : tabs) {
				final Parcel parcel = Parcel.obtain();
				parcel.writeBundle(state);
				final ContentValues values = new ContentValues();
				values.put("state", parcel.marshall());
				parcel.recycle();
				db.insert("tabs", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void addVisit(final HistoryEntry entry) {
		final ContentValues values = new ContentValues();
		values.put("url", entry.url);
		values.put("title", entry.title);
		values.put("time", entry.time);
		getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Newest first.
	 */
	public ArrayList<HistoryEntry> readHistory() {
		final ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		// Visits with the same millisecond are ordered by _id, so the later insert comes first.
		final Cursor c = getReadableDatabase().query("history", new String[] { "url", "title", "time" }, null, null, null, null, "time DESC, _id DESC");
		try {
			while (c.moveToNext()) entries.add(new HistoryEntry(c.getString(0), c.getString(1), c.getLong(2)));
		} finally {
			c.close();
		}
		return entries;
	}

	public void deleteHistory(final String where, final String... args) {
		// A null where deletes every row, and each ? in where takes the next value of args.
		getWritableDatabase().delete("history", where, args);
	}
}
