/*
 * Stores messages in a separate SQLite table, del_SMS, that holds address, type, date and body
 * with no link back to a provider id. SmsUtils opens one adapter per call, writes with
 * insertRecord or reads with a query method, then closes it. open must come first, because the
 * query and write methods all use the database field it sets.
 */
package aldaren.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeletedAdapter
{
	private DeletedHelper helper;
	private final Context context;
	private SQLiteDatabase database;

	public DeletedAdapter(Context context)
	{
		this.context = context;
		helper = new DeletedHelper(this.context);
	}

	/**
	 * Creates del_SMS the first time the file is opened; an upgrade drops it, so every row is
	 * lost.
	 */
	private static class DeletedHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "deleted_SMS.db";
		private static final int DATABASE_VERSION = 1;

		private static final String DATABASE_CREATE = "create table del_SMS (_id integer primary key autoincrement, "
				+ "address text not null,"
				+ "type integer not null,"
				+ "date integer not null,"
				+ "body text not null);";

		DeletedHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("DBAdapter", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS del_SMS");
			onCreate(db);
		}
	}

	public long insertRecord(String address, int type, long date, String body)
	{
		ContentValues msgInfo = new ContentValues();
		msgInfo.put("address", address);
		msgInfo.put("type", type);
		msgInfo.put("date", date);
		msgInfo.put("body", body);
		// Returns the new row id, or -1 when the insert fails, for example when a null address or
		// body meets the not-null columns.
		return database.insert("del_SMS", null, msgInfo);
	}

	public Cursor queryByAddress(String address)
	{
		Cursor cursor = database.query("del_SMS", new String[]
		{ "*" }, "address=?", new String[]
		{ address }, null, null, "date DESC ");

		return cursor;
	}

	public DeletedAdapter open()
	{
		database = helper.getWritableDatabase();
		return this;
	}

	public void deleteDatabase(Context context)
	{
		// Removes the database file by name through the given context; it does not touch helper or
		// the database field.
		context.deleteDatabase("deleted_SMS.db");
	}

	public void close()
	{
		helper.close();
	}

	public Cursor queryAll()
	{
		return database.query("del_SMS", new String[]
		{ "_id", "address", "type", "date", "body" }, null, null, null, null, null);
	}

	// Groups the records by address
	public Cursor queryAllSortedByAddress()
	{
		// With address as the group-by column and no ordering, the cursor holds one row per
		// distinct address.
		return database.query("del_SMS", new String[]
		{ "*" }, null, null, "address", null, null);
	}

	public void clearAll()
	{
		// Empties del_SMS but keeps both the table and the file.
		database.execSQL("delete from del_SMS");
	}

}
