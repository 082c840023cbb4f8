package aldaren.sms.recovery.demo;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import aldaren.model.BackupAdapter;
import aldaren.model.FileLogger;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.util.Calendar;
import java.util.Vector;

public class SMSSendService extends Service
{
	FileLogger logger= new FileLogger();
	Uri smsUri = Uri.parse("content://sms/");
	 SmsUtils smsReader= new SmsUtils();
	 BackupAdapter smsDb;
	 SmsChangeObserver observer;
	 /**
	  * Shared-preferences key holding the epoch second of the last handled change.
	  */
	 final String lastChangeKey= "last_content_change";
	 
	class SmsChangeObserver extends ContentObserver
	{

		SmsChangeObserver(Handler handler)
		{
			super(handler);
			
		}
		
		@Override
		public boolean deliverSelfNotifications() {
		    // Returning true lets changes made by this app's own observer registration also
		    // trigger onChange.
		    return true;
		}
		
		   @Override
		    public void onChange(boolean selfChange) {
			    super.onChange(selfChange);
			    SharedPreferences prefs = getApplicationContext().getSharedPreferences("smsrecovery", Context.MODE_PRIVATE);
		        SharedPreferences.Editor edit = prefs.edit();
		        // The stored value is a long written from the same int seconds, so two changes
		        // within one second compare equal and the second is skipped.
		        int secondsSinceEpoch = (int) (System.currentTimeMillis() / 1000L);
		        
		        // back up at most once per second
		        if(secondsSinceEpoch!= prefs.getLong(lastChangeKey, 0))
		        {
		        	Cursor cursor = getApplicationContext().getContentResolver().query(smsUri,null, null,null, null  );
		        	if (cursor != null) 
		        	{
		        		// Only the first row that the query returns is inspected. An empty cursor
		        		// skips the backup but still updates the timestamp.
		        		if (cursor.moveToNext()) 
		        		{
	        		    String protocol = cursor.getString(cursor.getColumnIndex("protocol"));
		        		  if( protocol == null )
		        		    {
		        			  Calendar c = Calendar.getInstance();
		              		  logger.writeLog("Backup on content change "+c.getTime());
		              		  
		              		  smsDb = new BackupAdapter(getApplicationContext());
			              	    smsDb.open();
			              	    Vector<SmsMessage2> box = new Vector<SmsMessage2>();
			              	    smsReader.readAllSms(box, getApplicationContext());
			            	    smsDb.insertMissing(box);
			            	    box.clear();
			            	    
			            	    smsDb.close();
			              	    
		        		    }
		        		    
		        		}
		        		
		        	}
		            if (cursor != null)
		                cursor.close();
		        	
		        	if (edit != null) 
		         	{
                        // The timestamp is written whenever the seconds differ, whether or not a
                        // backup ran.
                        edit.putLong(lastChangeKey, (int) (System.currentTimeMillis() / 1000L));
                        edit.apply();
		             }
		        
		            
		        }
		        
		    }
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound. It runs only when started.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		Handler handler= new Handler();
		ContentResolver cr= getApplicationContext().getContentResolver();
		observer = new SmsChangeObserver(handler);
		cr.registerContentObserver(smsUri, true, observer);
		
	}

	@Override
	public void onDestroy()
	{
		getApplicationContext().getContentResolver().unregisterContentObserver(observer);
	}

}
