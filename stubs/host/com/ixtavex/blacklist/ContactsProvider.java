// Stand-in for the host's contacts provider, which Robolectric does not have: a small one on SQLite
// that answers the queries and updates the app sends to ContactsContract.AUTHORITY.
package com.ixtavex.blacklist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

import java.util.List;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	/** Registers a new, empty provider for the contacts authority. */
	static ContactsProvider register() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT,"
				+ " photo_id INTEGER, send_to_voicemail INTEGER, lookup TEXT, sort_key TEXT,"
				+ " in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, " + Photo.PHOTO + " BLOB)");
		return true;
	}

	/** Adds a contact; number and photo may be null. Returns its id. */
	long add(String name, String number, boolean blocked, byte[] photo) {
		ContentValues values = new ContentValues();
		if (photo != null) {
			ContentValues data = new ContentValues();
			data.put(Photo.PHOTO, photo);
			values.put(Contacts.PHOTO_ID, mDb.insert("data", null, data));
		}
		values.put(Contacts.DISPLAY_NAME, name);
		values.put(Contacts.SORT_KEY_PRIMARY, name);
		values.put(Contacts.LOOKUP_KEY, name);
		values.put("number", number);
		values.put(Contacts.HAS_PHONE_NUMBER, number != null);
		values.put(Contacts.SEND_TO_VOICEMAIL, blocked);
		return mDb.insert("contacts", null, values);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		switch (path.get(0)) {
			// Exact text match, unlike the real PhoneLookup, which compares numbers loosely so
			// that differently formatted numbers still match.
			case "phone_lookup": // PhoneLookup.CONTENT_FILTER_URI/<number>
				return mDb.query("contacts", projection, "number = ?", new String[] {path.get(1)},
						null, null, null);
			case "data": // Data.CONTENT_URI/<photo id>
				return mDb.query("data", projection, "_id = ?", new String[] {path.get(1)},
						null, null, null);
			default:
				// The URI's path is ignored, so every other URI gets the whole contacts table.
				return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		}
	}

	/** Updates all contacts the selection picks, or the one a lookup URI (.../KEY/ID) names. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().size() > 1) {
			selection = "_id = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		return mDb.update("contacts", values, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting or deleting through the resolver throws here; the real provider supports both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/** Starting ACTION_VIEW on a contact's lookup URI asks for its type. */
	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().size() > 1 ? Contacts.CONTENT_ITEM_TYPE : Contacts.CONTENT_TYPE;
	}
}
