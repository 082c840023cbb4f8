/*
 * Tests of the screens that list and recover deleted messages from the backup: the by-date list,
 * the by-conversation list and the list of one conversation's messages. They also cover what these
 * screens do with nothing deleted or with no address. Each test backs up through the alarm
 * receiver, deletes from the provider, then opens the screen from Main and reads its rows.
 */
package aldaren.sms.recovery.demo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecoveryScreensTest extends AppTestBase
{
	@Test
	public void deletedByDateListsThemNewestFirstAndRecoversTheTickedOne()
	{
		sms("5550001", "kept", 1, 1_600_000_000_000L);
		long old = sms("5550002", "old deleted", 1, 1_600_000_100_000L);
		long recent = sms("5550003", "recent deleted", 2, 1_600_000_200_000L);
		// The backup must run before the deletes, because these screens only know what the backup
		// holds.
		app.sendBroadcast(new Intent(app, SMS_Recovery_TASKS.class));
		idle();
		deleteSms(old);
		deleteSms(recent);

		Activity list = open(R.string.button_by_date);
		// Newest first, since "recent deleted" has the later date.
		assertEquals(Arrays.asList("recent deleted", "old deleted"), rows(list, R.id.sms_text));

		// Ticks the second row, which holds the older message.
		rowCheckBoxes(list).get(1).performClick();
		list.findViewById(R.id.recovery_button).performClick();
		pressOk();
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		// Other activities may be started first; the one with request code 1 is the request to
		// become the default SMS app, which recovery makes when the app is not the default.
		while (request.requestCode != 1)
			request = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		// Handing back the result lets the recovery go on now that the app is the default.
		shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, null);

		assertTrue(providerBodies().contains("old deleted"));
		// The recovered message is marked not deleted again in the backup, while the unticked one
		// keeps 1.
		assertEquals(Arrays.asList("kept:0", "old deleted:0", "recent deleted:1"), backup());
	}

	@Test
	public void deletedByDateWithNothingDeletedSaysSo()
	{
		Activity list = open(R.string.button_by_date);
		// With nothing deleted, the screen opens No_deleted_SMS_found instead.
		assertEquals(No_deleted_SMS_found.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Gone, so the way back leads to Main and not to an empty list whose menu has no adapter
		assertTrue(list.isFinishing());
	}

	@Test
	public void deletedByConversationListsAnAddressARowAndRecoversItsMessages()
	{
		long a1 = sms("5550001", "first of one", 1, 1_600_000_000_000L);
		long a2 = sms("5550001", "second of one", 2, 1_600_000_100_000L);
		long b = sms("5550002", "only of two", 1, 1_600_000_200_000L);
		sms("5550003", "live", 1, 1_600_000_300_000L);
		app.sendBroadcast(new Intent(app, SMS_Recovery_TASKS.class));
		idle();
		deleteSms(a1);
		deleteSms(a2);
		deleteSms(b);

		Activity threads = open(R.string.button_by_conversation);
		List<String> numbers = rows(threads, R.id.thread_list_item_number);
		assertEquals(2, numbers.size());
		// 5550003 still has its message, so only two conversations are listed.
		assertTrue(numbers.containsAll(Arrays.asList("5550001", "5550002")));

		Activity messages = tapAddress(threads, "5550001");
		assertTrue(messages instanceof Deleted_list_from_thread);
		// Messages within a conversation are also newest first.
		assertEquals(Arrays.asList("second of one", "first of one"), rows(messages, R.id.sms_text));

		// Select all and unselect all tick and untick every row
		shadowOf(messages).clickMenuItem(R.id.action_select_all);
		assertEquals(Arrays.asList(true, true), checked(messages));
		shadowOf(messages).clickMenuItem(R.id.action_unselect_all);
		assertEquals(Arrays.asList(false, false), checked(messages));
		// A market item opens the store page
		shadowOf(messages).clickMenuItem(R.id.contact_rec);
		assertEquals(Uri.parse("market://details?id=example.contacts.recovery"),
				shadowOf(messages).getNextStartedActivity().getData());

		shadowOf(messages).clickMenuItem(R.id.action_select_all);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		messages.findViewById(R.id.recovery_button).performClick();
		pressOk();

		List<String> bodies = providerBodies();
		assertTrue(bodies.containsAll(Arrays.asList("first of one", "second of one")));
		// Recovering a conversation restores only its own messages; the other conversation's
		// deleted message stays gone.
		assertTrue(!bodies.contains("only of two"));
	}

	@Test
	public void listScreensWithoutAnAddressClose()
	{
		// The address is missing or stored under a key the screens do not read, so each screen
		// must close instead of showing an empty list.
		Intent other = new Intent().putExtra("other", "5550001");
		assertTrue(Robolectric.buildActivity(Deleted_list_from_thread.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(Deleted_list_from_thread.class, other).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(Recover_from_new_result.class, other).setup().get().isFinishing());
	}
}
