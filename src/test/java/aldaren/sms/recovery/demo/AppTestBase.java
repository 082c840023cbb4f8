package aldaren.sms.recovery.demo;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.providers.telephony.SmsProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A phone for the app: the SMS provider stand-in, storage granted and mounted, another default
 * SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final Uri SMS = Uri.parse("content://sms/");
	Application app;

	@Before
	public void phone()
	{
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
	}

	long sms(String address, String body, int type, long date)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		return Long.parseLong(app.getContentResolver().insert(SMS, values).getLastPathSegment());
	}

	void deleteSms(long id)
	{
		app.getContentResolver().delete(Uri.withAppendedPath(SMS, String.valueOf(id)), null, null);
	}

	List<String> providerBodies()
	{
		return column(app.getContentResolver().query(SMS, null, null, null, null), "body");
	}

	/** Each backed up message as "body:deleted" */
	List<String> backup()
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("backup_SMS.db").getPath(), null, 0);
		List<String> rows = column(db.rawQuery("SELECT body || ':' || deleted AS row FROM backup_SMS ORDER BY date", null), "row");
		db.close();
		return rows;
	}

	static List<String> column(Cursor cursor, String name)
	{
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext())
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		cursor.close();
		return values;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
