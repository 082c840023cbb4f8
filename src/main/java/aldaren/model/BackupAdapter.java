/*
 * Keeps a local SQLite copy of SMS messages, one backup_SMS row per message keyed by the
 * provider's id in original_id, with a deleted column that holds 0 or 1. insertMissing adds each
 * message from a freshly read list whose id has no row yet. markDeleted sets deleted to 1, through
 * updateRecord, on rows whose id is absent from such a list. The query methods feed the loaders in
 * SmsUtils. open must run before the query and write methods, which all use the database field it
 * sets, and close releases that handle.
 */
package aldaren.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class BackupAdapter
{
	private BackupHelper helper;
	private final Context context;
	/**
	 * Null until open assigns the writable handle obtained from helper.
	 */
	private SQLiteDatabase database;

	public BackupAdapter(Context context)
	{
		this.context = context;
		helper = new BackupHelper(this.context);
	}

	/**
	 * Creates both tables the first time the file is opened; an upgrade drops and recreates them,
	 * so every stored row is lost.
	 */
	private static class BackupHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "backup_SMS.db";
		private static final int DATABASE_VERSION = 1;

		private static final String DATABASE_CREATE = "create table backup_SMS (_id integer primary key autoincrement, "
				+ "original_id integer DEFAULT 0,"
				+ "address text not null,"
				+ "type integer not null,"
				+ "date integer not null,"
				+ "deleted text not null,"
				+ "body text not null);";
		
		private static final String DATABASE_CREATE_TEMP = "create table Temp_SMS (_id integer primary key autoincrement, "
				+ "original_id integer DEFAULT 0,"
				+ "address text not null,"
				+ "type integer not null,"
				+ "date integer not null,"
				+ "deleted text not null,"
				+ "body text not null);";

		BackupHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE_TEMP);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("Backup_DB", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS backup_SMS");
			db.execSQL("DROP TABLE IF EXISTS Temp_SMS");
			onCreate(db);
		}
	}

	/**
	 * Returns every backup row for the address, deleted or not, newest date first; the caller
	 * closes the cursor.
	 */
	Cursor queryByAddress(String address)
	{
		Cursor cursor = database.query("backup_SMS", new String[]
		{ "*" }, "address=?", new String[]
		{ address }, null, null, "date DESC ");

		return cursor;
	}

	public BackupAdapter open()
	{
		database = helper.getWritableDatabase();

		return this;
	}

	// Adds the messages whose original id is not yet in the backup
	@SuppressLint("Recycle")
	public void insertMissing(Vector<SmsMessage2> Smses)
	{
		Cursor cursor = null;
		Vector<SmsMessage2> dbMessages = new Vector<SmsMessage2>();

		cursor = database.rawQuery("SELECT * FROM backup_SMS", null);

		// An empty table leaves dbMessages empty, so every entry in Smses gets inserted.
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
				// The deleted flag travels in the threadId field of SmsMessage2, both when read
				// here and when written back.
				temp.threadId = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));

				dbMessages.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		// dbMessages is not updated inside this loop, so two entries of Smses with the same id
		// both get a row.
		for (int i = 0; i < Smses.size(); i++)
		{
			if (containsOriginalId(dbMessages, Smses.get(i).id) == false)
			{

				ContentValues msgInfo = new ContentValues();
				msgInfo.put("original_id", Smses.get(i).id);
				msgInfo.put("address", Smses.get(i).address);
				msgInfo.put("type", Smses.get(i).type);
				// Messages read by SmsUtils.readAllSms carry threadId 0, so they enter the backup
				// as not deleted.
				msgInfo.put("deleted", Smses.get(i).threadId);
				msgInfo.put("date", Smses.get(i).date);
				msgInfo.put("body", Smses.get(i).body);

				database.insert("backup_SMS", null, msgInfo);
			}
		}
	}

	public boolean deleteByOriginalId(long oid)
	{
		String rowId = String.valueOf(oid);
		// Removes every row with that original id and returns true if at least one row went.
		return database.delete("backup_SMS", "original_id=?", new String[]
		{ rowId }) > 0;
	}

	public boolean updateRecord(long oid, String address, int type, int deleted, long date, String body)
	{
		ContentValues args = new ContentValues();
		args.put("original_id", oid);
		args.put("address", address);
		args.put("type", type);
		args.put("deleted", deleted);
		args.put("date", date);
		args.put("body", body);
		// Rewrites all columns of every row with that original id, including original_id itself
		// with the same value; returns true if any row matched.
		return database.update("backup_SMS", args, "original_id = " + oid, null) > 0;
	}

	public void close()
	{
		helper.close();
	}

	// Flags backed up messages that are no longer in the given list as deleted
	@SuppressLint("Recycle")
	public void markDeleted(Vector<SmsMessage2> Smses)
	{
		Cursor cursor = null;
		Vector<SmsMessage2> dbMessages = new Vector<SmsMessage2>();

		cursor = database.rawQuery("SELECT * FROM backup_SMS", null);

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

				dbMessages.add(temp);
			}
			while (cursor.moveToNext());
		}

		cursor.close();

		// Worked example: backup ids 5 and 7 checked against a list holding only 7 rewrite row 5
		// with deleted 1 and its other fields unchanged; rows already flagged are rewritten with
		// the same values.
		for (int i = 0; i < dbMessages.size(); i++)
			if (containsOriginalId(Smses, dbMessages.get(i).id) == false)
			{
				updateRecord(dbMessages.get(i).id, dbMessages.get(i).address,
						dbMessages.get(i).type, 1, dbMessages.get(i).date, dbMessages.get(i).body);
			}
	}

	/**
	 * Linear scan by id. A null vector or element throws inside the try and counts as not found,
	 * which means insert in insertMissing and flag in markDeleted.
	 */
	private boolean containsOriginalId(Vector<SmsMessage2> v, int id)
	{
		try
		{
			for (int i = 0; i < v.size(); i++)
				if (id == v.get(i).id)
					return true;
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	Cursor queryDeletedByAddress()
	{
		// Groups the deleted rows by address, so SQLite returns one row per distinct address
		// rather than every deleted row.
		Cursor cursor = database.query("backup_SMS", new String[]
		{ "*" }, "deleted=?", new String[]
		{ "1" }, "address", null, null);

		return cursor;
	}

	Cursor queryDeletedByDate()
	{
		// Returns every row whose deleted value is 1, newest date first.
		Cursor cursor = database.query("backup_SMS", new String[]
		{ "*" }, "deleted=?", new String[]
		{ "1" }, null, null, "date DESC ");

		return cursor;
	}

}
