/*
 * Copies every SMS returned by readAllSms into the backup database through insertMissing on each
 * broadcast it receives, after logging the time. The adapter is opened and closed within the
 * single onReceive call.
 */
package aldaren.sms.recovery.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import aldaren.model.BackupAdapter;
import aldaren.model.FileLogger;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.util.Calendar;
import java.util.Vector;

public class SMS_Recovery_TASKS extends BroadcastReceiver
{
	
	SmsUtils smsReader= new SmsUtils();
	BackupAdapter smsDb;
	FileLogger logger= new FileLogger();

	@Override
	public void onReceive(Context context, Intent intent)
	{
    	Calendar c = Calendar.getInstance();
		logger.writeLog("Backup on daily alarm "+c.getTime());
		
		smsDb= new BackupAdapter(context);
    	smsDb.open();
    	Vector<SmsMessage2> box = new Vector<SmsMessage2>();
    	smsReader.readAllSms(box, context);
		smsDb.insertMissing(box);
		// The vector is cleared after insertion. The adapter is closed before onReceive returns.
		box.clear();
    	
    	smsDb.close();
	
	}

}
