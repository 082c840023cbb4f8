/*
 * Tests of Main, the launcher screen. They cover its buttons and about item, the update button
 * that downloads the app from a URL and hands the file to the installer, and the storage
 * permission request whose grant turns on both background backups. The download test points Main's
 * static downloadUrl at a local server. The permission test feeds answers back through the
 * activity-result path that Robolectric uses for permission requests.
 */
package aldaren.sms.recovery.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTestBase
{
	@Test
	public void launcherOpensMainWithItsButtonsAndAbout()
	{
		// The launch intent resolves to Main, so the manifest marks Main as the launcher activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

		assertFalse(main.isFinishing());
		assertTrue(main.findViewById(R.id.toolbar2) instanceof Toolbar);
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.toolbar2).getParent();
		int count = 0;
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (buttons.getChildAt(i) instanceof Button && buttons.getChildAt(i).getVisibility() == View.VISIBLE)
				count++;
		// Only visible buttons are counted.
		assertEquals(4, count);

		shadowOf(main).clickMenuItem(R.id.about);
		String text = ShadowToast.getTextOfLatestToast();
		// The about toast begins with the app name and the current year, taken from the clock at
		// run time.
		assertTrue(text, text.startsWith("SMS Recovery \n Copyright " + Calendar.getInstance().get(Calendar.YEAR)));
	}

	@Test
	public void downloadSavesTheServedFileAndHandsItToTheInstaller() throws Exception
	{
		byte[] apk = new byte[5000];
		// A seeded Random gives the same 5000 bytes on every run, so any truncated or changed copy
		// fails the comparison.
		new Random(7).nextBytes(apk);
		download(200, apk);

		assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "download_/aldaren.sms.recovery.demo.apk").toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a content URI from the app's own provider, with the file under
		// download/, not a file path.
		assertEquals("content://aldaren.sms.recovery.demo.provider/download/aldaren.sms.recovery.demo.apk",
				install.getData().toString());
	}

	@Test
	public void downloadThatFailsHandsNothingToTheInstaller() throws Exception
	{
		download(404, new byte[0]);
		// A 404 starts no activity, so nothing reaches the installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Taps the download button with the app's address pointed at a server that answers so */
	void download(int status, byte[] body) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path gets the same status and body, with the body's length as the content
			// length.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// downloadUrl is a static field of Main, so it is set through reflection with no instance.
		Field url = Main.class.getDeclaredField("downloadUrl");
		url.setAccessible(true);
		url.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
		// The download task runs on the calling thread, so it is done when click returns, and idle
		// delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try
		{
			click(R.string.button_update);
			idle();
		}
		finally
		{
			// The server is stopped even when the click throws, so its port is freed.
			server.stop(0);
		}
	}

	@Test
	public void storagePermissionAskedAtStartAndItsGrantStartsTheBackups()
	{
		sms("5550001", "first", 1, 1_600_000_000_000L);
		sms("5550002", "second", 2, 1_600_000_100_000L);
		// Denied before Main is built, so Main finds storage missing when it starts and asks for
		// it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Asked at start, and Main waits for the answer
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// answer() must send back this same request code for Main to match the result.
		assertEquals(1233, request.requestCode);
		assertFalse(main.isFinishing());

		// Refused once: asked again; refused for good: not asked again, and Main closes
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		answer(main, PackageManager.PERMISSION_DENIED);
		assertNotSame(request, request = shadowOf(main).getLastRequestedPermission());
		assertFalse(main.isFinishing());
		// Without a rationale, the denial counts as final: there is no new request and Main
		// finishes.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		answer(main, PackageManager.PERMISSION_DENIED);
		assertSame(request, shadowOf(main).getLastRequestedPermission());
		assertTrue(main.isFinishing());

		// A new Main, because the previous one is finishing.
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answer(main, PackageManager.PERMISSION_GRANTED);

		SharedPreferences prefs = app.getSharedPreferences("smsrecovery", 0);
		// The grant turns on both backup options in the smsrecovery preferences, starts the
		// service, schedules the daily alarm and backs up what the provider holds.
		assertTrue(prefs.getBoolean("on_content_change", false));
		assertTrue(prefs.getBoolean("on_daily_alarm", false));
		assertEquals(SMSSendService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(SMS_Recovery_TASKS.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The existing messages are backed up in date order, and neither is marked deleted.
		assertEquals(Arrays.asList("first:0", "second:0"), backup());
	}

	/** The user's answer to Main's storage request, handed back as the system does */
	static void answer(Main main, int result)
	{
		// The result comes back under the requestPermissions key, with the permission names and
		// results as extras, which Main receives as its permission result.
		shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", 1233, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}
}
