/*
 * Moves SMS records between the system SMS provider, the DeletedAdapter and BackupAdapter
 * databases and the logs database, appending to a collection the caller supplies without clearing
 * it first. Each database loader opens its adapter, walks a cursor, and closes the cursor and the
 * adapter; an empty cursor adds nothing. A second group checks raw header bytes: readSmsColumns
 * fills a map with the provider's column names in cursor order, assignColumnSizes slices a byte
 * array over those keys, and isSmsRecord tests the slices against fixed ranges. readSmsColumns
 * must therefore run before isSmsRecord.
 */
package aldaren.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class SmsUtils
{
	// Insert a message to inbox
	@SuppressLint("NewApi")
	public void insertIntoInbox(SmsRecord message, Context context)
	{
		ContentValues values = new ContentValues();
		values.put("address", message.address);
		values.put("body", message.body);
		values.put("type", message.type);
		values.put("date", message.date);
		if (Build.VERSION.SDK_INT >= 19)
			context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		else
			context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	// Insert a message to inbox
	@SuppressLint("NewApi")
	public void insertIntoInbox(SmsMessage2 message, Context context)
	{
		ContentValues values = new ContentValues();
		values.put("address", message.address);
		values.put("body", message.body);
		values.put("type", message.type);
		values.put("date", message.date);
		if (Build.VERSION.SDK_INT >= 19)
			context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
		else
			context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}
	// Stores a list of messages in the deleted list
	public void restoreDeletedList(ArrayList<SmsDraft> list, Context context)
	{
		// Each element becomes a new del_SMS row, so calling this twice with the same list stores
		// every message twice.
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		for (int i = 0; i < list.size(); i++)
		{
			// The returned row id is not checked, so an element with a null address or body is
			// dropped without notice.
			db.insertRecord(list.get(i).address, list.get(i).type,
					list.get(i).date, list.get(i).body);
		}

		db.close();
	}

	// Stores a vector of messages in the deleted list
	public void restoreDeletedVector(Vector<SmsDraft> list, Context context)
	{
		// Does the same as restoreDeletedList, but reads from a Vector.
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		for (int i = 0; i < list.size(); i++)
		{
			db.insertRecord(list.get(i).address, list.get(i).type,
					list.get(i).date, list.get(i).body);
		}

		db.close();
	}

	// Loads messages from the logs database
	public void readSmsLogs(Vector<SmsDraft> result, Context context)
	{
		LogAdapter db = new LogAdapter(context);
		// open rethrows SQLException, so a logs.db that cannot be opened escapes this method.
		db.open();
		Cursor cursor = db.queryLogs();

		// Null means the query itself failed, so only the adapter needs closing.
		if (cursor == null)
		{
			db.close();
			return;
		}

		try
		{
			// Probes that the logs table has the expected columns; an empty table has no row to read
			cursor.moveToFirst();
			String temp1 = cursor.getString(cursor.getColumnIndex("number"));
			String temp2 = cursor.getString(cursor.getColumnIndexOrThrow("m_content"));
			long temp3 = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
			short temp4 = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
		}
		catch (IllegalArgumentException | CursorIndexOutOfBoundsException e)
		{
			// Missing columns, or a table with no rows, end the load with nothing added.
			cursor.close();
			db.close();
			return;
		}

		if (cursor.getCount() > 0)
		{
			// Walks from the last row to the first, so result receives rows in reverse cursor
			// order.
			cursor.moveToLast();

			do
			{
				String temp = cursor.getString(cursor.getColumnIndex("m_content"));

				// Concatenating with an empty string turns a null body into the text null. Null
				// bodies are therefore skipped, and so is any body that contains the word null.
				if (("" + temp).contains("null") == false)
				{
					SmsDraft msg = new SmsDraft();
					msg.address = cursor.getString(cursor.getColumnIndex("number"));
					msg.body = cursor.getString(cursor.getColumnIndexOrThrow("m_content"));
					msg.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
					msg.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

					result.add(msg);
				}
			}
			while (cursor.moveToPrevious());
		}

		cursor.close();
		db.close();
	}

	// Loads all records in deleted list
	public void loadDeletedList(ArrayList<SmsDraft> deleted, Context context)
	{
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		// queryAll has no ordering, so rows arrive in whatever order SQLite returns them.
		Cursor cursor = db.queryAll();

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsDraft temp = new SmsDraft();
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

				deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Loads all records in deleted list grouped by address
	public void loadDeletedSorted(ArrayList<SmsDraft> deleted, Context context)
	{
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		// The grouped query yields one record per distinct address, not every stored message.
		Cursor cursor = db.queryAllSortedByAddress();

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsDraft temp = new SmsDraft();
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

				deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Load deleted records of an address
	public void loadDeletedByAddress(ArrayList<SmsDraft> deleted, String address,
			Context context)
	{
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		// Rows for the address arrive newest first.
		Cursor cursor = db.queryByAddress(address);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsDraft temp = new SmsDraft();
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

				deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Load deleted messages from backup by address
	public void loadDeletedBackupsByAddress(ArrayList<SmsMessage2> deleted, String address,
			Context context)
	{
		BackupAdapter db = new BackupAdapter(context);
		db.open();

		Cursor cursor = db.queryByAddress(address);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsMessage2 temp = new SmsMessage2();
				temp.id = cursor.getInt(cursor.getColumnIndex("original_id"));
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
				temp.threadId = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));

				// queryByAddress returns every row for the address, so this test on the flag
				// carried in threadId is what keeps only the deleted ones.
				if (temp.threadId == 1)
					deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Load deleted messages from backup by date
	public void loadDeletedBackupsByDate(ArrayList<SmsMessage2> deleted, Context context)
	{
		BackupAdapter db = new BackupAdapter(context);
		db.open();

		// Rows arrive already limited to deleted 1 and sorted newest first, so the flag test in
		// the loop keeps all of them.
		Cursor cursor = db.queryDeletedByDate();

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsMessage2 temp = new SmsMessage2();
				temp.id = cursor.getInt(cursor.getColumnIndex("original_id"));
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
				temp.threadId = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));

				if (temp.threadId == 1)
					deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Load deleted messages from backup
	public void loadDeletedBackups(ArrayList<SmsMessage2> deleted, Context context)
	{
		BackupAdapter db = new BackupAdapter(context);
		db.open();

		// The grouped query gives one deleted row per distinct address, so at most one message per
		// address is loaded.
		Cursor cursor = db.queryDeletedByAddress();

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsMessage2 temp = new SmsMessage2();
				temp.id = cursor.getInt(cursor.getColumnIndex("original_id"));
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
				temp.threadId = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));

				if (temp.threadId == 1)
					deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Loads all records in deleted list
	public void loadDeletedVector(Vector<SmsDraft> deleted, Context context)
	{
		DeletedAdapter db = new DeletedAdapter(context);
		db.open();

		// Does the same as loadDeletedList, but fills a Vector.
		Cursor cursor = db.queryAll();

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsDraft temp = new SmsDraft();
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

				deleted.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
	}

	// Loads all the SMS messages saved in your phone
	public void readAllSms(Vector<SmsMessage2> Smses, Context context)
	{
		// No selection or projection is given, so every row and column the provider exposes at
		// this URI is read.
		Uri mSmsQueryUri = Uri.parse("content://sms/");
		Cursor cursor = context.getContentResolver().query(mSmsQueryUri, null, null,
				null, null);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsMessage2 temp = new SmsMessage2();
				temp.id = cursor.getInt(cursor.getColumnIndex("_id"));
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));
				// threadId 0 is the value BackupAdapter.insertMissing stores as the not-deleted
				// flag.
				temp.selected = 0;
				temp.threadId = 0;
				Smses.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
	}

	// Loads all the SMS messages saved in your phone
	public void readSmsFromProvider(Vector<SmsDraft> Smses, Context context)
	{
		Cursor cursor = null;

		Uri mSmsQueryUri = Uri.parse("content://sms/");
		cursor = context.getContentResolver().query(mSmsQueryUri, null, null, null,
				null);

		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do
			{
				SmsDraft temp = new SmsDraft();
				temp.address = cursor.getString(cursor.getColumnIndex("address"));
				temp.body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				temp.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
				temp.type = cursor.getShort(cursor.getColumnIndexOrThrow("type"));

				Smses.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
	}

	// Returns true if the column header bytes fall into the ranges
	// expected for an SMS record
	public boolean isSmsRecord(LinkedHashMap<String, byte[]> columns, byte[] bytes)
	{
		// The second byte must be zero before any column is sliced; bytes needs at least two
		// entries.
		if (bytes[1] != 0)
			return false;

		// This call runs outside the try, so a byte array too short for the slices throws from
		// here instead of returning false.
		assignColumnSizes(columns, bytes);

		// A column name missing from the map yields null, and the resulting NullPointerException
		// is caught below as false. Bytes are signed, so a header byte of 0x80 or above reads as
		// negative and fails the lower bounds.
		try
		{
			if (columns.get("thread_id")[0] <= 0)
				return false;

			if (columns.get("thread_id")[0] >= 8)
				return false;

			if (columns.get("address")[0] <= 0)
				return false;

			if (columns.get("address")[0] >= 128)
				return false;

			if (columns.get("person")[0] != 0)
				return false;

			if (columns.get("date")[0] != 5)
				return false;

			if (columns.get("protocol")[0] < 0)
				return false;

			if (columns.get("protocol")[0] >= 10)
				return false;

			if (columns.get("read")[0] < 0)
				return false;

			if (columns.get("read")[0] >= 10)
				return false;

			if (columns.get("status")[0] < 0)
				return false;

			if (columns.get("status")[0] >= 8)
				return false;

			// type passes only at exactly 1 or 9.
			if (columns.get("type")[0] != 1 && columns.get("type")[0] != 9)
				return false;

			if (columns.get("reply_path_present")[0] < 0)
				return false;

			if (columns.get("reply_path_present")[0] >= 10)
				return false;

			if (columns.get("subject")[0] < 0)
				return false;

			if (columns.get("subject")[0] >= 128)
				return false;

			// Worked example: body bytes starting 0, 45 pass because the second byte lies between
			// 1 and 127, bytes starting 0, 0 fail, and any positive first byte passes at once.
			if (columns.get("body")[0] <= 0)
			{
				if (columns.get("body")[1] <= 0 || columns.get("body")[1] >= 128)
					return false;
				else
					return true;
			}

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Get columns of the SMS provider, skipping the first one (_id)
	public void readSmsColumns(LinkedHashMap<String, byte[]> columns, Context context)
	{
		Uri mSmsQueryUri = Uri.parse("content://sms/");
		Cursor cursor = context.getContentResolver().query(mSmsQueryUri, null, null,
				null, null);

		// LinkedHashMap keeps the names in cursor order, which assignColumnSizes relies on for its
		// offsets.
		for (int i = 1; i < cursor.getColumnCount(); i++)
			columns.put(cursor.getColumnName(i), new byte[9]);

		cursor.close();
	}

	// Assigns the sizes for each column (nine bytes for body, one otherwise)
	public void assignColumnSizes(LinkedHashMap<String, byte[]> columns, byte[] origin)
	{
		Iterator<String> it = columns.keySet().iterator();
		int counter = 0;
		byte[] temp;
		int length;

		while (it.hasNext())
		{
			temp = new byte[9];
			String key = it.next();

			// Any key that contains body, not only an exact match, takes nine bytes.
			if (key.contains("body"))
				length = 9;
			else
				length = 1;
			// Worked example: the key at position 3 copies origin[3], or origin[3] through
			// origin[11] if it is a body key. Offsets step by one per key, so a body slice
			// overlaps the bytes of the keys after it. origin must reach counter plus length, or
			// arraycopy throws.
			System.arraycopy(origin, counter, temp, 0, length);
			columns.put(key, temp);
			counter++;
		}
	}

	// Check if a byte array is numeric (Applicable for address)
	public boolean isNumeric(byte[] bytes)
	{
		// An empty array counts as not numeric.
		if (bytes.length == 0)
			return false;

		boolean correct;

		for (int i = 0; i < bytes.length; i++)
		{
			// Accepts space (32) and ASCII 40 to 57, which covers ( ) * + , - . / and the digits;
			// "+1 (55) 0" passes, while "#12" fails on # (35).
			correct = bytes[i] == 32 || bytes[i] > 39 && bytes[i] < 58;

			if (correct == false)
				return false;
		}

		return true;
	}
}
