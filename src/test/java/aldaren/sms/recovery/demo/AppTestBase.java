/*
 * A shared base for the app's Robolectric tests. Before each test it registers the SMS provider
 * under the sms authority, grants storage, mounts external storage and makes another package the
 * default SMS app. Its helpers add and delete messages through the content resolver, and read both
 * the provider and the app's backup_SMS database. They drive the UI by building Main, clicking
 * buttons by their label and starting whatever activity was started last, so open and tapAddress
 * each return the next live screen.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.telephony.SmsProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		// Tests that write messages back to the provider must first make the app's own package the
		// default.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
	}

	long sms(String address, String body, int type, long date)
	{
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("type", type);
		values.put("date", date);
		// The provider answers with a URI that ends in the new row's id, which deleteSms takes
		// later.
		return Long.parseLong(app.getContentResolver().insert(SMS, values).getLastPathSegment());
	}

	void deleteSms(long id)
	{
		app.getContentResolver().delete(Uri.withAppendedPath(SMS, String.valueOf(id)), null, null);
	}

	List<String> providerBodies()
	{
		// Reads every row in the provider's own order; callers compare whole lists or use
		// contains.
		return column(app.getContentResolver().query(SMS, null, null, null, null), "body");
	}

	/** Each backed up message as "body:deleted" */
	List<String> backup()
	{
		// Flags 0 open the database read-write without creating it, so a backup must already have
		// run.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("backup_SMS.db").getPath(), null, 0);
		// Joins body and deleted into one string per row, ordered by date, for example "old
		// deleted:0".
		List<String> rows = column(db.rawQuery("SELECT body || ':' || deleted AS row FROM backup_SMS ORDER BY date", null), "row");
		db.close();
		return rows;
	}

	static List<String> column(Cursor cursor, String name)
	{
		List<String> values = new ArrayList<>();
		// The cursor is closed here after reading, so callers pass a fresh query and must not
		// reuse it.
		while (cursor.moveToNext())
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		cursor.close();
		return values;
	}

	static void idle()
	{
		// Runs queued main-thread work, such as broadcasts, observer callbacks and task results,
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button of Main's with that text */
	static Main click(int text)
	{
		// A new Main each time; its buttons are found as siblings of the toolbar and matched by
		// the text of the string resource.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.toolbar2).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++)
		{
			View child = buttons.getChildAt(i);
			// Every button with that label is clicked, and none is clicked if no button has the
			// label.
			if (child instanceof Button && ((Button) child).getText().equals(main.getString(text)))
				child.performClick();
		}
		return main;
	}

	/** Clicks Main's button with that text and starts the screen it asks for */
	static Activity open(int text)
	{
		return startNext(click(text));
	}

	/** Taps the row of that address and starts the screen it asks for */
	static Activity tapAddress(Activity activity, String address)
	{
		ListView list = activity.findViewById(android.R.id.list);
		// The address must be on a row that is laid out, because its adapter index is also used as
		// the child index.
		int row = rows(activity, R.id.thread_list_item_number).indexOf(address);
		list.performItemClick(list.getChildAt(row), row, row);
		return startNext(activity);
	}

	static Activity startNext(Activity activity)
	{
		// Takes the latest intent the activity started, then builds and sets up that activity
		// class with the same intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		try
		{
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			// A class that cannot be loaded fails the test instead of the helper returning null.
			throw new AssertionError(e);
		}
	}

	static void pressOk()
	{
		// Clicks the positive button of the newest dialog, then runs the work that click queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static List<String> rows(Activity activity, int id)
	{
		ListView list = activity.findViewById(android.R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	static List<CheckBox> rowCheckBoxes(Activity activity)
	{
		// Lets layout and queued work finish, so the list has child views; only rows that have a
		// child view get a box.
		idle();
		ListView list = activity.findViewById(android.R.id.list);
		List<CheckBox> boxes = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			boxes.add(list.getChildAt(i).findViewById(R.id.list_item_checked_for_undelete));
		return boxes;
	}

	static List<Boolean> checked(Activity activity)
	{
		List<Boolean> states = new ArrayList<>();
		for (CheckBox box : rowCheckBoxes(activity))
			states.add(box.isChecked());
		return states;
	}
}
