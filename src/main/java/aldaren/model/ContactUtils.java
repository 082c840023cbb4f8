package aldaren.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.Vector;

public class ContactUtils 
{
	// Maps each type code with a  corresponding value
		public short mapTypeCode(byte type)
		{
			// Codes 12 and up map by halving: even codes use (type - 12) / 2 and odd codes use
			// (type - 13) / 2. For example, 20 gives 4 and 21 also gives 4. byte is signed, so raw
			// values of 128 and up arrive negative and return -1.
			if(type >= 12 && type % 2 == 0)
				return (short) ((type - 12) /2);
			else if(type >= 13 && type % 2 > 0)
				return (short) ((type - 13) /2);
			
			switch(type)
			{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 6;
			case 6:
				return 8;
			case 7:
				return 8;
			case 8:
				return 0;
			case 9:
				return 0;
			default:
				return -1;
			
			}
		}

		// Converts a byte array to string
		public String bytesToString(byte[] bytes)
		{
			// Decodes with the platform default charset.
			String result = new String(bytes);

			return result;
		}
		
	// Returns the contact name of an address, or the address itself if none is found
	public String lookupContactName(String address, Context context)
	{
		String phoneNumber = address;
		String name = address;

		try
		{
			Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			String[] mPhoneNumberProjection =
			{ PhoneLookup.DISPLAY_NAME, PhoneLookup.HAS_PHONE_NUMBER };
			Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);

			if (cur.moveToFirst())
			{
				if (cur.getInt(cur.getColumnIndex(PhoneLookup.HAS_PHONE_NUMBER)) == 1)
					name = cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}

			cur.close();
		}
		catch (Exception e)
		{
		}

		return name;
	}

	// Returns if a list of messages contains a specific address (first 25 characters)
	public boolean containsAddressPrefix(ArrayList<SmsDraft> msg, String address)
	{
		// Matching is by substring, not prefix. The address is cut to 25 characters, and any
		// stored address containing that text counts. A null address or entry gives false.
		try
		{
			if (address.length() > 25)
				address = address.substring(0, 25);
	
			for (int i = 0; i < msg.size(); i++)
				if (msg.get(i).address.contains(address))
					return true;
	
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Returns if a list of messages contains a specific body (first 14 characters)
	public boolean containsBodyPrefix(ArrayList<SmsDraft> msg, String body)
	{
		// The body is cut to 14 characters, and any stored body containing it counts. A null body
		// or entry gives false.
		try
		{
			if (body.length() > 14)
				body = body.substring(0, 14);
	
			for (int i = 0; i < msg.size(); i++)
				if (msg.get(i).body.contains(body))
					return true;
	
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Returns if a vector of messages contains a specific body (first 14 characters)
	public boolean containsBodyPrefix(Vector<SmsDraft> msg, String body)
	{
		try
		{
			if (body.length() > 14)
				body = body.substring(0, 14);
	
			for (int i = 0; i < msg.size(); i++)
				if (msg.get(i).body.contains(body))
					return true;
	
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
