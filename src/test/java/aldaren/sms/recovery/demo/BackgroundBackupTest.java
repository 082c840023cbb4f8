package aldaren.sms.recovery.demo;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Telephony;

import org.junit.Test;
import org.robolectric.Robolectric;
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
		Robolectric.buildService(SMSSendService.class).create();
		sms("5550001", "while running", 1, 1_600_000_000_000L);
		idle();

		assertEquals(Collections.singletonList("while running:0"), backup());
		String log = new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "sms.recovery/log.txt").toPath()));
		assertTrue(log, log.contains("Backup on content change"));
	}

	@Test
	public void dailyAlarmAddsOnlyWhatIsNotBackedUp()
	{
		sms("5550001", "one", 1, 1_600_000_000_000L);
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
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setClass(app, BootCompletedIntentReceiver.class));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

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
		app.sendBroadcast(received());
		idle();
		assertEquals(Collections.singletonList("older"), providerBodies());
		assertEquals(Collections.singletonList("older:0"), backup());

		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		app.sendBroadcast(received());
		idle();
		assertEquals(Arrays.asList("older", "How are you?"), providerBodies());
		assertEquals(Collections.singletonList("+31641600986"),
				column(app.getContentResolver().query(SMS, null, "type = 1", null, null), "address"));
		assertTrue(backup().contains("How are you?:0"));
	}

	static Intent received()
	{
		byte[] pdu = new byte[PDU.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
	}
}
