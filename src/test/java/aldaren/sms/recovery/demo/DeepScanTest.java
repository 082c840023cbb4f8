/*
 * Tests of the deep scan, started from Main's deep scan button. It lists messages that the
 * telephony database file still holds after the provider deleted them, together with entries that
 * only a phone logs database has. The scan runs as a task; scan() waits for it and lets its
 * results reach the screen before the list is read. Other tests cover a scan with nothing deleted,
 * copies that fail, and missing storage or a missing database.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.android.providers.telephony.SmsProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeepScanTest extends AppTestBase
{
	static final String LONG_BODY = "A body longer than fifty-seven bytes takes a two-byte serial type in the record header";

	@Test
	public void scanFindsMessagesDeletedBeforeAnyBackupAndRecoversOne() throws Exception
	{
		long now = System.currentTimeMillis();
		sms("5550001", "first conversation", 1, now - 5000);
		sms("5550002", "still on the phone", 2, now - 4000);
		long shortOne = sms("5550002", "short and deleted", 1, now - 3000);
		long longOne = sms("5550003", LONG_BODY, 1, now - 2000);
		// Both messages are deleted before any backup ran, so only the database file can still
		// hold them; one body is short and the other is long.
		deleteSms(shortOne);
		deleteSms(longOne);

		Activity result = scan();
		List<String> addresses = rows(result, R.id.thread_list_item_number);
		// Only addresses with a deleted message are listed: 5550001 keeps its only message, while
		// 5550002 is listed even though one of its messages is still live.
		assertEquals(2, addresses.size());
		assertTrue(addresses.containsAll(Arrays.asList("5550002", "5550003")));

		// Tapping a scan result opens Recover_from_new_result with the message found for that
		// address.
		Activity recover = tapAddress(result, "5550003");
		assertTrue(recover instanceof Recover_from_new_result);
		assertEquals(Collections.singletonList(LONG_BODY), rows(recover, R.id.sms_text));

		rowCheckBoxes(recover).get(0).performClick();
		// Recovery writes to the provider only when this app is the default, so the default is set
		// before the button is clicked.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		recover.findViewById(R.id.recovery_button).performClick();
		pressOk();
		assertTrue(providerBodies().contains(LONG_BODY));
	}

	@Test
	public void scanListsWhatOnlyThePhoneLogsHold() throws Exception
	{
		// The phone's part: the logs provider's database, and /data/data/<package>/files as the app's files folder
		File logs = new File("/data/data/com.sec.android.provider.logsprovider/databases/logs.db");
		// The parent folders are created and any old database removed, so the test starts with
		// just this row.
		logs.getParentFile().mkdirs();
		SQLiteDatabase.deleteDatabase(logs);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(logs, null);
		db.execSQL("CREATE TABLE logs (number TEXT, m_content TEXT, date INTEGER, type INTEGER)");
		db.execSQL("INSERT INTO logs VALUES (?, ?, ?, ?)", new Object[]
		{ "0655555555", "only the logs still know this", 1600000000000L, 1 });
		db.close();
		// The scan looks under /data/data/<package>/files, so that path is linked to the files
		// folder Robolectric gives the app. The old path is removed first, because the link cannot
		// replace an existing directory.
		Path files = Paths.get("/data/data", app.getPackageName(), "files");
		Files.createDirectories(files.getParent());
		new ProcessBuilder("rm", "-rf", files.toString()).start().waitFor();
		Files.createSymbolicLink(files, app.getFilesDir().toPath());
		try
		{
			sms("0611111111", "still on the phone", 2, System.currentTimeMillis() - 1000);
			deleteSms(sms("0622222222", "deleted from the phone", 1, System.currentTimeMillis()));
			Activity result = scan();
			// Both the message deleted from the provider and the one only the logs hold are
			// listed.
			assertTrue(rows(result, R.id.thread_list_item_number).containsAll(Arrays.asList("0622222222", "0655555555")));
			Activity recover = tapAddress(result, "0655555555");
			assertEquals(Collections.singletonList("only the logs still know this"), rows(recover, R.id.sms_text));
		}
		finally
		{
			// The link and the logs database are removed even when an assertion fails, so the next
			// test sees neither.
			Files.delete(files);
			SQLiteDatabase.deleteDatabase(logs);
		}
	}

	@Test
	public void scanWithNothingDeletedSaysSo() throws Exception
	{
		sms("5550002", "still on the phone", 2, System.currentTimeMillis());
		// With no deleted message, the result screen shows a dialog with that text instead of a
		// list.
		scan();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(app.getString(R.string.DIALOG_No_deleted_sms)));
	}

	@Test
	public void scanThatCannotCopyIntoItsFilesLeavesNoCopyOnExternalStorage() throws Exception
	{
		sms("5550002", "still on the phone", 2, System.currentTimeMillis());
		// Directories with the copies' names make the copy into the files folder fail.
		new File(app.getFilesDir(), "mmssms.db").mkdirs();
		new File(app.getFilesDir(), "mmssms.db-wal").mkdirs();
		scan();
		assertEquals(app.getString(R.string.ERROR_cant_open_SMS_DB), ShadowToast.getTextOfLatestToast());
		File copies = new File(Environment.getExternalStorageDirectory(), "sms.recovery");
		// After the failure, no copy is left on external storage.
		assertFalse(new File(copies, "mmssms.db").exists());
		assertFalse(new File(copies, "mmssms.db-wal").exists());
	}

	@Test
	public void scanNeedsMountedStorageAndTheTelephonyDatabase()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Each check is shown as a toast. The first case still has the database and the second has
		// storage mounted, so each message comes from one missing thing.
		click(R.string.button_deep_scan);
		assertEquals(app.getString(R.string.ERROR_SD_not_mounted), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SQLiteDatabase.deleteDatabase(new File(SmsProvider.DATABASE_PATH));
		click(R.string.button_deep_scan);
		assertEquals(app.getString(R.string.ERROR_DB_not_found), ShadowToast.getTextOfLatestToast());
	}

	Activity scan() throws Exception
	{
		ResultActivity_new result = (ResultActivity_new) open(R.string.button_deep_scan);
		// Blocks until the background scan finishes; idle then delivers its result to the screen
		// on the main thread.
		result.scanTask.get();
		idle();
		return result;
	}
}
