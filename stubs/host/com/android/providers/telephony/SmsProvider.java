// Stand-in for the phone's telephony SMS provider (content://sms), which Robolectric lacks.
// The launcher and the tests register it under the authority "sms". Like the real one it keeps
// the messages in /data/data/com.android.providers.telephony/databases/mmssms.db, in
// write-ahead-log mode; it starts empty each time it is created, as a fresh phone does.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

public class SmsProvider extends ContentProvider
{
	public static final String DATABASE_PATH = "/data/data/com.android.providers.telephony/databases/mmssms.db";
	private static final Uri SMS_URI = Uri.parse("content://sms/");
	private SQLiteDatabase database;

	@Override
	public boolean onCreate()
	{
		File file = new File(DATABASE_PATH);
		file.getParentFile().mkdirs();
		SQLiteDatabase.deleteDatabase(file);
		database = SQLiteDatabase.openOrCreateDatabase(file, null);
		database.enableWriteAheadLogging();
		database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, "
				+ "person INTEGER, date INTEGER, protocol INTEGER, read INTEGER, status INTEGER, "
				+ "type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return database.query("sms", projection, selection, selectionArgs, null, null,
				sortOrder == null ? "date DESC" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues message = new ContentValues(values);

		// A message written to the inbox is a received one
		if ("inbox".equals(uri.getLastPathSegment()))
			message.put("type", 1);

		message.put("thread_id", threadIdOf(message.getAsString("address")));

		if (!message.containsKey("read"))
			message.put("read", 0);

		if (!message.containsKey("status"))
			message.put("status", -1);

		long id = database.insert("sms", null, message);
		getContext().getContentResolver().notifyChange(SMS_URI, null);
		return ContentUris.withAppendedId(SMS_URI, id);
	}

	// The conversation of an address, or a new one above the largest
	private long threadIdOf(String address)
	{
		Cursor cursor = database.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", new String[]
		{ address == null ? "" : address });

		try
		{
			if (cursor.moveToFirst())
				return cursor.getLong(0);
		}
		finally
		{
			cursor.close();
		}

		return DatabaseUtils.longForQuery(database, "SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String id = uri.getLastPathSegment();

		if (id != null && id.matches("\\d+"))
		{
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]
			{ id });
		}

		int count = database.delete("sms", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(SMS_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// The URI is ignored, so an id on it does not narrow the update, unlike delete here and
		// the real provider.
		int count = database.update("sms", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(SMS_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here, where the real provider returns SMS MIME types.
		return null;
	}
}
