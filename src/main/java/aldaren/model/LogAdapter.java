/*
 * Opens logs.db under the app's files directory and reads its logs table. open first opens the
 * file directly with create-if-necessary so that it exists, closes that handle, then reopens the
 * file through the helper's getReadableDatabase. queryLogs reads every row and returns null when
 * the query throws, for example when the file has no logs table.
 */
package aldaren.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LogAdapter
{
	public class LogHelper extends SQLiteOpenHelper
	{
		private SQLiteDatabase logDb;

		public LogHelper(Context context)
		{
			super(context, "/data/data/" + context.getPackageName()
					+ "/files/" + "logs.db", null, 10000);

			// Sets the outer class's static directory, which openDatabase builds its path from; it
			// is shared by every LogAdapter.
			logDirectory = "/data/data/" + context.getPackageName()
					+ "/files/";
		}

		public boolean openDatabase()
		{
			logDb = SQLiteDatabase.openDatabase(logDirectory + "logs.db",
					null, SQLiteDatabase.CREATE_IF_NECESSARY);

			if (logDb == null)
				return false;
			else
				return true;
		}

		/**
		 * Both callbacks are empty, so the helper never creates or changes tables; the logs table
		 * must already exist in the file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		@Override
		public synchronized void close()
		{
			// Closes the direct handle from openDatabase as well as any handle the base class
			// opened.
			if (logDb != null)
				logDb.close();

			super.close();
		}
	}

	private LogHelper helper;
	private final Context context;
	private static String logDirectory = "";
	private SQLiteDatabase database;

	public LogAdapter(Context ctx)
	{
		this.context = ctx;
		helper = new LogHelper(context);
	}

	public LogAdapter open()
	{
		try
		{
			helper.openDatabase();
			helper.close();
			database = helper.getReadableDatabase();
		}
		catch (SQLException e)
		{
			Log.e("DataAdapter", "open >>" + e.toString());
			// Logs the error and rethrows it, so callers such as SmsUtils.readSmsLogs see the
			// failure.
			throw e;
		}

		return this;
	}

	public void close()
	{
		helper.close();
	}

	public Cursor queryLogs()
	{
		try
		{
			return database.query("logs", null, null, null, null, null, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
