/*
 * Robolectric tests of the model's parsing and lookup rules. They cover SmsUtils' check of a
 * stored record header against a column map, its numeric address test and its reading of a logs
 * database. They also cover ContactUtils' serial-type sizes, its prefix matching and its contact
 * lookup. A ContentProvider registered under the contacts authority stands in for the phone's
 * contacts and keeps every cursor it hands out, so the test can check that each one was closed.
 */
package aldaren.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest
{
	/**
	 * The column names in order; columns() keeps this order because a LinkedHashMap iterates in
	 * insertion order.
	 */
	static final String[] COLUMNS =
	{ "headersize", "magic", "thread_id", "address", "person", "date", "protocol", "read", "status", "type",
			"reply_path_present", "subject", "body" };
	SmsUtils utils = new SmsUtils();
	ContactUtils contacts = new ContactUtils();

	// The header of a stored message: size, _id, thread 2, an address of 7 characters, no person,
	// a 6-byte date, no protocol, read 0, status -1, received, no reply path or subject, a body
	// of 36 characters in two bytes
	static byte[] header()
	{
		// A fresh array on every call, so a case can change one byte without affecting the next
		// case.
		return new byte[]
		{ 14, 0, 1, 27, 0, 5, 0, 8, 1, 9, 0, 0, (byte) 0x80, 85, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	static LinkedHashMap<String, byte[]> columns()
	{
		LinkedHashMap<String, byte[]> columns = new LinkedHashMap<>();
		// Each column gets 9 bytes; the body assertion compares exactly 9 bytes, so the buffers
		// must be that size.
		for (String name : COLUMNS)
			columns.put(name, new byte[9]);
		return columns;
	}

	@Test
	public void recordHeaderIsAcceptedAndEachWrongFieldRefused()
	{
		LinkedHashMap<String, byte[]> columns = columns();
		// Besides accepting the header, isSmsRecord writes header bytes into the column buffers:
		// the address buffer starts with 27, and the body buffer holds the 9 bytes from index 12
		// on.
		assertTrue(utils.isSmsRecord(columns, header()));
		assertEquals(27, columns.get("address")[0]);
		assertArrayEquals(Arrays.copyOfRange(header(), 12, 21), columns.get("body"));

		// {index, wrong value}: _id not null, thread 0 or constant, address null or too long,
		// a person, a date not of 6 bytes, protocol, read or status too large, type 2, reply
		// path too large, subject too long, a two-byte body with a bad second byte
		int[][] wrong =
		{
		{ 1, 1 },
		{ 2, 0 },
		{ 2, 8 },
		{ 3, 0 },
		{ 3, -127 },
		{ 4, 1 },
		{ 5, 4 },
		{ 6, 10 },
		{ 7, 10 },
		{ 8, 8 },
		{ 9, 2 },
		{ 10, 10 },
		{ 11, -1 },
		{ 13, 0 } };
		// Each case starts from a good header and changes one byte, so a refusal can only come
		// from that field; the index and value pair is the failure message.
		for (int[] field : wrong)
		{
			byte[] bytes = header();
			bytes[field[0]] = (byte) field[1];
			assertFalse(Arrays.toString(field), utils.isSmsRecord(columns(), bytes));
		}

		// A map without a subject column is refused even when the header is good.
		LinkedHashMap<String, byte[]> noSubject = columns();
		noSubject.remove("subject");
		assertFalse(utils.isSmsRecord(noSubject, header()));
	}

	@Test
	public void addressBytesAreNumeric()
	{
		// Digits, plus, spaces, brackets, dash, slash and dot all count as numeric; a letter does
		// not, and an empty array is not numeric.
		assertTrue(utils.isNumeric("+49 (0)30-123/4.5".getBytes()));
		assertFalse(utils.isNumeric("555a".getBytes()));
		assertFalse(utils.isNumeric(new byte[0]));
	}

	@Test
	public void serialTypesMapToTheirSizes()
	{
		short[] sizes = new short[14];
		// In SQLite's record format, types 8 and 9 are the constants 0 and 1 and store no bytes,
		// 10 and 11 are reserved and map to -1, and 12 and 13 are an empty blob and an empty text.
		for (byte type = 0; type < 14; type++)
			sizes[type] = contacts.mapTypeCode(type);
		assertArrayEquals(new short[] { 0, 1, 2, 3, 4, 6, 8, 8, 0, 0, -1, -1, 0, 0 }, sizes);
		// a blob of 4 bytes, a text of 7, a byte of 128 or more
		assertEquals(4, contacts.mapTypeCode((byte) 20));
		assertEquals(7, contacts.mapTypeCode((byte) 27));
		assertEquals(-1, contacts.mapTypeCode((byte) 0x81));
	}

	@Test
	public void addressesMatchOnTheirFirst25AndBodiesOnTheirFirst14Characters()
	{
		SmsDraft stored = new SmsDraft();
		stored.address = "0123456789012345678901234";
		stored.body = "Meet me at the station";
		ArrayList<SmsDraft> list = new ArrayList<>(Arrays.asList(new SmsDraft(), stored));
		list.get(0).address = "5550001";
		list.get(0).body = "Hello";

		// Only the first 25 characters are compared: extra text after them still matches, but a
		// change in the 25th character does not.
		assertTrue(contacts.containsAddressPrefix(list, "0123456789012345678901234 and more"));
		assertFalse(contacts.containsAddressPrefix(list, "012345678901234567890123X"));
		// Bodies compare their first 14 characters, "Meet me at the". The match is found in the
		// second list entry after a non-matching first one, and a change in the 14th character
		// fails.
		assertTrue(contacts.containsBodyPrefix(list, "Meet me at thethe rest differs"));
		assertFalse(contacts.containsBodyPrefix(list, "Meet me at tha"));
		// A Vector works as well as an ArrayList, and a null body matches nothing instead of
		// throwing.
		assertTrue(contacts.containsBodyPrefix(new Vector<>(list), "Meet me at the bank"));
		assertFalse(contacts.containsBodyPrefix(list, null));
	}

	@Test
	public void logsAreReadNewestRowFirstWithoutEmptyBodiesAndNotWithoutATable()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The path readSmsLogs reads is built here from the package name; deleting first makes the
		// no-database case real even if an earlier run left a file.
		File logs = new File("/data/data/" + context.getPackageName() + "/files/logs.db");
		logs.getParentFile().mkdirs();
		SQLiteDatabase.deleteDatabase(logs);
		Vector<SmsDraft> result = new Vector<>();
		// With no database file, nothing is added and no exception reaches the test.
		utils.readSmsLogs(result, context);
		assertTrue(result.isEmpty());

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(logs, null);
		db.execSQL("CREATE TABLE logs (number TEXT, m_content TEXT, date INTEGER, type INTEGER)");
		// A table with no rows adds nothing either.
		utils.readSmsLogs(result, context);
		assertTrue(result.isEmpty());
		// Of the three rows, the second has a null m_content and is skipped. The newest date comes
		// first, so "third" leads and the oldest row's address is last.
		db.execSQL("INSERT INTO logs VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", new Object[]
		{ "5550001", "first", 1, 1, "5550002", null, 2, 1, "5550003", "third", 3, 2 });
		db.close();
		utils.readSmsLogs(result, context);
		// Deleted at once, so later tests start without the file.
		SQLiteDatabase.deleteDatabase(logs);

		assertEquals(2, result.size());
		assertEquals("third", result.get(0).body);
		assertEquals("5550001", result.get(1).address);
	}

	@Test
	public void contactNameIsShownOnlyForAContactWithANumberAndItsCursorIsClosed()
	{
		// Registers Contacts under the contacts authority, so the queries of lookupContactName
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();

		// A number starting with 555 gets a row whose has-number flag is 1, so the name comes
		// back; "0123" gets 0 and is returned as it was given.
		assertEquals("Ann", contacts.lookupContactName("5550001", context));
		assertEquals("0123", contacts.lookupContactName("0123", context));
		// Each lookup made one query, and lookupContactName must have closed both cursors.
		assertEquals(2, Contacts.cursors.size());
		for (Cursor cursor : Contacts.cursors)
			assertTrue(cursor.isClosed());
	}

	// The phone's contacts: Ann, who has a number for each address that starts with 555
	public static class Contacts extends ContentProvider
	{
		/**
		 * Every cursor handed out is kept here, so the test can check their count and that each
		 * was closed.
		 */
		static final ArrayList<Cursor> cursors = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// The columns are whatever the caller projects, filled by position with a name and a
			// has-number flag. The flag is 1 only when the last path segment, the number looked
			// up, starts with 555.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]
			{ "Ann", uri.getLastPathSegment().startsWith("555") ? 1 : 0 });
			cursors.add(cursor);
			return cursor;
		}

		/**
		 * The remaining overrides are the minimum a ContentProvider needs; the lookup only uses
		 * query.
		 */
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
