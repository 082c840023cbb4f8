/*
 * On device boot, reads two flags from the private "smsrecovery" preferences, each counted as on
 * when it was never written, and acts on each one independently. One flag starts SMSSendService.
 * The other schedules a daily repeating wake-up alarm that broadcasts to SMS_Recovery_TASKS. Any
 * other action reaching onReceive does nothing.
 */
package aldaren.sms.recovery.demo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

//----------------------------------------- Automatic mode control ----------------------------------------------------
public class BootCompletedIntentReceiver extends BroadcastReceiver
{
	/**
	 * Preference key checked before starting SMSSendService; the default of true applies when the
	 * key is absent.
	 */
	final String contentChangeKey = "on_content_change";
	final String dailyAlarmKey = "on_daily_alarm";
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences sharedPreference = context.getSharedPreferences("smsrecovery", Context.MODE_PRIVATE);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
		{	
			if (sharedPreference.getBoolean(contentChangeKey, true)) 
			{
				Intent startServiceIntent = new Intent(context, SMSSendService.class);
				context.startService(startServiceIntent);
			}
			if (sharedPreference.getBoolean(dailyAlarmKey, true)) 
			{				
				AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);			
		        Intent alarmIntent = new Intent(context, SMS_Recovery_TASKS.class);
		        // The alarm broadcasts through this PendingIntent to the SMS_Recovery_TASKS
		        // receiver each time it fires.
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);		 
		        Calendar calendar = Calendar.getInstance();
		        calendar.setTimeInMillis(System.currentTimeMillis());
		        // Only the hour is changed, so the first trigger keeps the current minutes and
		        // seconds: booting at 09:41:20 gives a first trigger of 12:41:20 today, then one
		        // every INTERVAL_DAY after that.
		        calendar.set(Calendar.HOUR_OF_DAY, 12);
		        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 
		        		 AlarmManager.INTERVAL_DAY, pendingIntent);
			}
		}            
	}

}
