/*
 * Lists the backed-up messages for one address, received under the "adresse" extra, and restores
 * the ones whose selected flag is above zero into the inbox. The recovery button first shows an
 * interstitial if one is loaded, and the restore flow then continues from the ad's close callback;
 * otherwise the flow starts at once. On API 19 and later, a dialog asks to make this app the
 * default SMS app, since only the default SMS app may write to the SMS provider there. If a switch
 * is needed, onActivityResult with request code 1 resumes the restore. onDestroy hands the default
 * role back to the app recorded in onCreate.
 */
package aldaren.sms.recovery.demo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import aldaren.model.BackupAdapter;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class Deleted_list_from_thread extends AppCompatActivity 
{
//------------------------------------------ --------------------------------------------------------------------------------------------------------------------------------
//								Here we open the local database --> shown	as list																									--
//------------------------------------------ --------------------------------------------------------------------------------------------------------------------------------


String address;
/**
 * Recorded in onCreate before any switch, so onDestroy can hand the default SMS role back to it;
 * it stays null below API 19.
 */
String defaultSmsPackage;
/**
 * Compared against the current default SMS package to decide whether a switch is still needed.
 */
String packageName;
private InterstitialAd interstitialAd;

SmsUtils loader = new SmsUtils(); 
// the master list variable
ArrayList<SmsMessage2> messages;
/**
 * Built fresh by each restore from the flagged messages, then cleared and dropped before finish().
 */
ArrayList<SmsMessage2> selectedMessages;
/* List by the adapter */
private ListView listView = null;

private SmsListAdapter adapter = null;
Context context;

/**
 * Becomes true once restoreMessages inserts at least one message.
 */
boolean recovered = false;
BackupAdapter database;


/**
 * Called in onCreate and again in onAdClosed, so a new ad can be ready after each one is shown.
 */
private void requestAd() 
{
	AdRequest adRequest = new AdRequest.Builder().build();
	interstitialAd.loadAd(adRequest);
}

//--------------------------------------------- Restore the selected messages --------------------------------------------------------
public void restoreMessages(Context context)
{
	// The order matters: SMSSendService is stopped first, the flagged messages are inserted into
	// the inbox, their backup rows are deleted, the inbox is saved back to the backup database,
	// and only then is the service started again.
	selectedMessages = new ArrayList<SmsMessage2>();
	Intent resumeServiceIntent = new Intent(this.context, SMSSendService.class);
	// Stopped through the parameter but restarted through the application-context field; both
	// callers pass this activity.
	context.stopService(resumeServiceIntent);


	// Restore the selected records and collect them in a new list
	for(int n = 0; n < messages.size(); n++) 
	{

			// Any value above zero counts as selected; the select-all menu item sets 1 and
			// unselect-all sets 0.
			if (messages.get(n).getSelected()>0) 
			{						
				loader.insertIntoInbox(messages.get(n), this);
				selectedMessages.add(messages.get(n));
				// Both lists hold the same objects, so the delete loop below sees exactly the
				// messages that were inserted.
				recovered = true;
			}
	}

	// The message id is passed as the original id, removing each restored message from the backup.
	database = new BackupAdapter(this);
	database.open();
	for (int k = 0; k < selectedMessages.size(); k++)
	{
		// Remove the restored message from the backup database
		database.deleteByOriginalId(selectedMessages.get(k).id);
	}

	// Runs while this method's own database handle is still open; saveMessagesToDatabase opens and
	// closes a second handle on the application context.
	saveMessagesToDatabase();
	database.close();
	this.context.startService(resumeServiceIntent);

	selectedMessages.clear();
	selectedMessages = null;
	// Closes this screen after the service restarts, so the user never sees the restored entries
	// still listed here.
	finish();

}

/**
 * Reads every current message into a Vector and hands the whole set to insertMissing, so the
 * backup is refreshed after the inbox changes.
 */
public void saveMessagesToDatabase() 
{
	Context c = this.getApplicationContext();
	BackupAdapter database = new BackupAdapter(c);
	database.open();

	// load the current inbox messages into the inbox Vector
	Vector<SmsMessage2> inbox = new Vector<SmsMessage2>();
	loader.readAllSms(inbox, c);

	database.insertMissing(inbox);

	inbox.clear();

	database.close();
}


//--------------------------------------------- Open_Buy_PRO --------------------------------------------------------
public void openBuyProPage()
{
	startActivity(new Intent(Intent.ACTION_VIEW, 
            Uri.parse("market://details?id=" + "example.sms.recovery")));
}
//--------------------------------------------- Open contacts recovery --------------------------------------------------------
public void openContactsRecoveryPage()
{
	startActivity(new Intent(Intent.ACTION_VIEW, 
            Uri.parse("market://details?id=" + "example.contacts.recovery")));
}


//--------------------------------------------- Open image recovery --------------------------------------------------------
public void openImageRecoveryPage()
{
	startActivity(new Intent(Intent.ACTION_VIEW, 
            Uri.parse("market://details?id=" + "example.image.recovery")));
}

@SuppressLint("NewApi")
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	// Request code 1 is the one both dialog OK handlers pass to startActivityForResult with
	// ACTION_CHANGE_DEFAULT.
	if (requestCode == 1) {


		if (resultCode == RESULT_OK) {

			Log.i("DEFAULT SMS Pakage", Telephony.Sms.getDefaultSmsPackage(this));
			// The restore runs only if the switch really made this app the default SMS app; if the
			// user declined, nothing is restored.
			if (Telephony.Sms.getDefaultSmsPackage(this).equals(packageName)) {
				restoreMessages(this);
			}
		}
	}
}




//---------------------------------------------------- create the activity -------------------------------------------------------------
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_deleted_list_from_thread);

	context = getApplicationContext();
	/* This is to detect the default sms app and the package name of this app */
	if (android.os.Build.VERSION.SDK_INT >= 19) 
	{
		defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
	}

	packageName = getPackageName();

	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar4);      
	setSupportActionBar(toolbar);   
	getSupportActionBar().setIcon(R.drawable.ic_launcher);
	
	
	/** Getting the address field */
	final Bundle extras = getIntent().getExtras();

	// finish() does not end onCreate, so the return is needed to stop the steps that read the
	// address.
	if (extras == null)
	{
		finish();
		return;
	}

	assert extras != null;
	// Same key that Deleted_list_by_thread uses when it starts this screen.
	address = extras.getString("adresse"); 

	// With no address, nothing could be loaded, so the screen shows a toast and closes.
	if(address == null ){
		Toast.makeText(context, "Ups :-/ somthing went wrong. No adresses Found..", Toast.LENGTH_SHORT).show();
		finish(); //Call once you redirect to another activity
		return;
	}
	

	//Load adds
	AdView adView = (AdView) this.findViewById(R.id.adView);
	AdRequest adRequest = new AdRequest.Builder().build();
	// The banner ad loads independently of the interstitial that gates recovery.
	adView.loadAd(adRequest);
	// Create the interstitial
	interstitialAd = new InterstitialAd(this);
	interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
	requestAd();
	// Showing the interstitial from the button only displays it; this callback runs the same
	// dialog-or-restore branch as the button's no-ad path.
	interstitialAd.setAdListener(new AdListener() {
		@Override
		public void onAdClosed() 
		{
			//------------------------------ ask to become the default SMS app, then recover the messages --------------------------------------
			requestAd();
			// Below API 19 there is no default SMS role, so the restore runs without asking.
			if (android.os.Build.VERSION.SDK_INT >= 19) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Deleted_list_from_thread.this);
				builder.setTitle(R.string.SMS_Dialog_title);
				// Not cancelable, so the user must pick OK or No; tapping outside the dialog does
				// not dismiss it.
				builder.setMessage(R.string.SMS_Dialog_msg).setCancelable(
						false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) 
					{
						// If this app is already the default, the restore starts at once;
						// otherwise the system change dialog opens and onActivityResult continues.
						if (!packageName.equals(Telephony.Sms.getDefaultSmsPackage(Deleted_list_from_thread.this))) 
						{
							Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
							intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
							startActivityForResult(intent, 1);
						} 
						else
							restoreMessages(Deleted_list_from_thread.this);
					}
						}).setNegativeButton("No",new DialogInterface.OnClickListener() 
						{

					
					// No only dismisses the dialog, and nothing is restored until the button is
					// pressed again.
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.cancel();

					}

						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
				restoreMessages(Deleted_list_from_thread.this);
		}
	});
	// END AdMob Interstitial Ad

	//------------- Build the list
	listView = (ListView) findViewById(android.R.id.list);
	listView.setTextFilterEnabled(true); //make searchable


	messages = new ArrayList<SmsMessage2>();
	// Only backups for this address are loaded into the list.
	loader.loadDeletedBackupsByAddress(messages,address,context); // To load them sms ready from the backup
		
	// The adapter wraps the same messages list, so flag changes from the menu show up after
	// notifyDataSetChanged.
	adapter  = new SmsListAdapter(context , R.layout.sms_even, messages); 
	listView.setAdapter(adapter);

	Button button = (Button) findViewById(R.id.recovery_button);
	button.setOnClickListener(new View.OnClickListener() 
	{
		//------------------------------ Start recovery -----------------------------------------------------
		@SuppressLint("NewApi")
		public void onClick(View v) 
		{
			// Show an ad if one is loaded
			if (interstitialAd.isLoaded()) 
			{			
				
				// Display interstitial	
				interstitialAd.show();

			}
			else 
			{
				if (android.os.Build.VERSION.SDK_INT >= 19) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Deleted_list_from_thread.this);
					builder.setTitle(R.string.SMS_Dialog_title);
					builder.setMessage(R.string.SMS_Dialog_msg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// Same check as in onAdClosed: request the default role or restore
							// right away.
							if (!packageName.equals(Telephony.Sms.getDefaultSmsPackage(Deleted_list_from_thread.this))) 
							{
								Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
								startActivityForResult(intent, 1);					
							}
							else
								restoreMessages(Deleted_list_from_thread.this);

						}


					}).setNegativeButton("No",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();

						}

					});
					AlertDialog alert = builder.create();
					alert.show();

				}
				else
					restoreMessages(Deleted_list_from_thread.this);
			}
		}

	});

	//----------------- list select -----------------
	
	
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> adapter, View v, int position,long id) 
		{			
			// This marks the ListView itself as selected; it does not change any message's
			// selected flag.
			listView.setSelected(true);
		
		}
	});
	
}



//------------ Inflate menu settings to the action bar------

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.native_deleted_list_by_date, menu);
    
    return true;
}


@SuppressLint("NewApi")
@Override
protected void onDestroy()
{
	// If this app still holds the default SMS role when the screen is destroyed, the system change
	// dialog is opened to give the role back to defaultSmsPackage.
	if (android.os.Build.VERSION.SDK_INT >= 19) 
	{
		if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) 
		{
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
			startActivity(intent);

		}
	}
	super.onDestroy();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
    // Handle item selection
//-----------------------------------------------------------------------------------------------------------
    	if (item.getItemId() == R.id.action_select_all)
		{
			// select all
			for (int i = 0; i < messages.size(); i++) 
			{
				// Sets every message's flag to 1, so the next restore inserts the whole list.
				messages.get(i).setSelected(1);
			}

			// Redraws the rows from the changed flags.
			adapter.notifyDataSetChanged();
			return true;
		}
		else if (item.getItemId() == R.id.action_unselect_all)
		{
			// unselect all
			for (int i = 0; i < messages.size(); i++) 
			{
				// Sets every flag to 0; a restore then inserts nothing and deletes nothing from
				// the backup.
				messages.get(i).setSelected(0);
			}

			adapter.notifyDataSetChanged();
			return true;
		}
    	else if(item.getItemId() == R.id.contact_rec){
    		
    		openContactsRecoveryPage();
    		return true;
    		
    	}
    	else if(item.getItemId() == R.id.img_rec){
    		
    		openImageRecoveryPage();
    		return true;
    		
    	}
    	else if(item.getItemId() == R.id.about){
    		
    		//Create a toast for the about us 
    		 // Get the Calendar object
    		Calendar now = Calendar.getInstance();
    		// The about toast appends the current calendar year taken from the device clock.
    		Toast.makeText(this, getString(R.string.app_title)+" \n "+getString(R.string.copyright) +" "+ now.get(Calendar.YEAR)+"\n Example Apps", Toast.LENGTH_LONG).show();
    		return true;
    		
    	}
    	else if(item.getItemId() == R.id.buy_pro){
    		
    		openBuyProPage();
    		return true;
    		
    	}
    	
//-----------------------------------------------------------------------------------------------------------
    return super.onOptionsItemSelected(item);
}


}
