/*
 * Tests of the backups that run without the user: the SMS service's content observer, the daily
 * alarm receiver, the boot receiver that starts both, and the incoming-message receiver that
 * writes to the inbox. Messages go in through AppTestBase's provider, and results are read back
 * from the provider, the backup database and the log file. Incoming messages are built as raw hex
 * PDUs and wrapped in the received-SMS broadcast.
 */
package aldaren.sms.recovery.demo;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Telephony;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundBackupTest extends AppTestBase
{
	// An SMS-DELIVER PDU from +31641600986 that reads "How are you?"
	static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

	@Test
	public void serviceBacksUpAMessageAddedWhileItRuns() throws Exception
	{
		// The service is only created, not started, so it must register its observer in onCreate
		// for the backup to happen.
		ServiceController<SMSSendService> service = Robolectric.buildService(SMSSendService.class).create();
		sms("5550001", "while running", 1, 1_600_000_000_000L);
		// The observer's backup runs on the main looper, so the test idles before reading the
		// backup.
		idle();

		assertEquals(Collections.singletonList("while running:0"), backup());
		String log = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "sms.recovery/log.txt").toPath()));
		assertTrue(log, log.contains("Backup on content change"));

		// A stopped service watches no more
		service.destroy();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(SMS).isEmpty());
	}

	@Test
	public void dailyAlarmAddsOnlyWhatIsNotBackedUp()
	{
		sms("5550001", "one", 1, 1_600_000_000_000L);
		// The second call finds "one" already backed up and adds only "two", so no row is
		// duplicated.
		app.sendBroadcast(new Intent(app, SMS_Recovery_TASKS.class));
		idle();
		sms("5550002", "two", 2, 1_600_000_100_000L);
		app.sendBroadcast(new Intent(app, SMS_Recovery_TASKS.class));
		idle();

		assertEquals(Arrays.asList("one:0", "two:0"), backup());
	}

	@Test
	public void bootStartsTheServiceAndTheAlarmAndNothingElseDoes()
	{
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// An explicit intent with the wrong action still reaches the receiver, which must check
		// for boot completed and do nothing else.
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setClass(app, BootCompletedIntentReceiver.class));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		// An implicit broadcast, so it reaches the receiver through its manifest filter.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(SMSSendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SMS_Recovery_TASKS.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void incomingSmsGoesToTheInboxOnlyWhenThisAppIsTheDefault()
	{
		sms("5550001", "older", 2, 1_600_000_000_000L);
		// While another app is the default, the receiver neither writes to the inbox nor adds a
		// backup row.
		app.sendBroadcast(received(PDU));
		idle();
		assertEquals(Collections.singletonList("older"), providerBodies());
		assertEquals(Collections.singletonList("older:0"), backup());

		// Making this app the default is enough for the same PDU to be stored as a received
		// message with the sender's address.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		app.sendBroadcast(received(PDU));
		idle();
		assertEquals(Arrays.asList("older", "How are you?"), providerBodies());
		assertEquals(Collections.singletonList("+31641600986"),
				column(app.getContentResolver().query(SMS, null, "type = 1", null, null), "address"));
		// The message written to the inbox is backed up as well.
		assertTrue(backup().contains("How are you?:0"));
	}

	@Test
	public void incomingMessageInTwoPartsIsOneInboxMessage()
	{
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// Both parts arrive in one broadcast and are joined in part order into a single message.
		app.sendBroadcast(received(part(1, "Hello, "), part(2, "world")));
		idle();
		assertEquals(Collections.singletonList("Hello, world"), providerBodies());
	}

	// Part seq of a two-part message from +31641600986, in UCS-2 after its concatenation header
	static String part(int seq, String text)
	{
		// The first %02X is the user-data length, 6 plus two bytes per character, so "world" gives
		// 6 + 10 = 16, written as 10 in hex; the second %02X is the part number.
		StringBuilder pdu = new StringBuilder(String.format("07911326040000F0440B911346610089F6000820806291731408%02X0500032A02%02X",
				6 + 2 * text.length(), seq));
		for (char c : text.toCharArray())
			pdu.append(String.format("%04X", (int) c));
		return pdu.toString();
	}

	static Intent received(String... pdus)
	{
		Object[] parts = new Object[pdus.length];
		for (int p = 0; p < pdus.length; p++)
		{
			// Two hex digits make one byte; values over 127 become negative when narrowed to byte.
			byte[] pdu = new byte[pdus[p].length() / 2];
			for (int i = 0; i < pdu.length; i++)
				pdu[i] = (byte) Integer.parseInt(pdus[p].substring(2 * i, 2 * i + 2), 16);
			parts[p] = pdu;
		}
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", parts).putExtra("format", "3gpp");
	}
}
