/*
 * Answers two separate questions about the phone: whether an su binary sits in any folder of PATH,
 * and whether external storage is mounted. Neither call keeps state.
 */
package aldaren.model;

import android.os.Environment;

import java.io.File;

public class DeviceChecker
{
	// A rooted phone has an su binary in one of the folders of its PATH
	public boolean isRooted()
	{
		String path = System.getenv("PATH");

		// Without a PATH there is nothing to search, so the phone counts as not rooted.
		if (path == null)
			return false;

		for (String dir : path.split(":"))
		{
			if (new File(dir, "su").exists())
				return true;
		}

		return false;
	}

	public boolean isSdCardMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
