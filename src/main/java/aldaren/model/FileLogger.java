/*
 * Writes log lines to a folder on external storage, and copies files in two ways: through a root
 * shell cp for files the app cannot read itself, or as a plain stream copy into the app's files
 * folder. It can also delete a file. No state is kept between calls, so the methods can be used in
 * any order.
 */
package aldaren.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the log on external storage and copies the files that the deep scan reads.
 */
public class FileLogger
{
	// Appends a line to sms.recovery/log.txt on external storage
	public void writeLog(String line)
	{
		// Every failure is swallowed, including unmounted storage or a folder that cannot be made,
		// so logging never throws to its caller.
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory(), "sms.recovery");

			if (!dir.exists())
				dir.mkdirs();

			// The file is opened in append mode, so earlier lines stay; the writer is opened and
			// closed again for every line.
			FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
			writer.write(line + "\n");
			writer.close();
		}
		catch (Exception e)
		{
		}
	}

	// Copies another app's private file into folder under its own name, which takes root
	public void copyFile(String source, String folder) throws IOException, InterruptedException
	{
		// Both paths are put in double quotes inside the shell command, so spaces in them survive;
		// cp keeps the source's file name inside folder.
		Process process = Runtime.getRuntime().exec(new String[]
		{ "su", "-c", "cp \"" + source + "\" \"" + folder + "/\"" });
		// Waiting for the process means the copy has finished before the caller reads the result.
		process.waitFor();
	}

	// Copies source into the app's files folder as name
	public void copyFile(String source, String name, Context context) throws IOException
	{
		InputStream input = new FileInputStream(source);
		// FileOutputStream without append truncates, so an existing file of that name is replaced.
		OutputStream output = new FileOutputStream(new File(context.getFilesDir(), name));
		byte[] buffer = new byte[8192];
		int count;

		while ((count = input.read(buffer)) != -1)
			output.write(buffer, 0, count);

		output.close();
		input.close();
	}

	public void deleteFile(String path)
	{
		// The result of delete is ignored, so a missing file causes no error.
		new File(path).delete();
	}
}
