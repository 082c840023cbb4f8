/*
 * Shows one list entry per conversation that has backed-up deleted messages, or opens
 * No_deleted_SMS_found when there are none. Tapping an entry leads to Deleted_list_from_thread for
 * that entry's address, passed under the "adresse" key. If an interstitial is loaded, it is shown
 * first and the address is kept in a field; the ad's close callback then makes the same
 * navigation. The options menu opens store pages or shows an about toast.
 */
package aldaren.sms.recovery.demo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class Deleted_list_by_thread extends AppCompatActivity 
{
//---------------------------------- Interstitial Ad will recirect to the next activity  ----------------------------

private InterstitialAd interstitialAd;
/**
 * Fills the messages list in place; the adapter is built over that same list.
 */
SmsUtils loader = new SmsUtils(); // This is to load the sms.

/**
 * Stays empty when there are no backups, and that case decides the whole onCreate branch below.
 */
ArrayList<SmsMessage2> messages;
// address to open once the interstitial ad is closed
String address;
// the list
private ListView listView = null;
/**
 * Created only when at least one message was loaded.
 */
private SmsThreadListAdapter adapter = null;
Context context;


/**
 * Must match the literal key that Deleted_list_from_thread.onCreate reads, or that screen finds no
 * address and closes itself.
 */
private final String addressExtraKey = "adresse"; // to send the intent data via the key

//----------------------------------------- Request add -----------------------------------------------------------------
private void requestAd() 
{
	// Called once in onCreate and again after every close, so that a fresh ad can be ready for the
	// next tap.
	AdRequest adRequest = new AdRequest.Builder().build();
	interstitialAd.loadAd(adRequest);
}
//--------------------------------------------- Open_Buy_PRO --------------------------------------------------------
public void openBuyProPage()
{
	// The market: scheme opens the store listing for the given package id.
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

//---------------------------------------------------- create the activity -------------------------------------------------------------
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_deleted_list_by_thread);
	
	context = getApplicationContext();
	
	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar5);
	
	setSupportActionBar(toolbar);   
	 getSupportActionBar().setIcon(R.drawable.ic_launcher);
	 
	listView = (ListView) findViewById(android.R.id.list);
    listView.setTextFilterEnabled(true); //make searchable
    
	messages = new ArrayList<SmsMessage2>();
	// The loader appends the thread entries straight into the messages list, so the list must be
	// created before this call.
	loader.loadDeletedBackups(messages, context); // To load them sms thread
	
	// With no backups, the rest of setup is skipped: interstitialAd stays null, no adapter is set
	// and list items get no click handler, while this activity stays under the started screen.
	if(messages.size()==0){
		Intent intent = new Intent(this, No_deleted_SMS_found.class);
        startActivity(intent);
		
	}
	else{
	
	adapter  = new SmsThreadListAdapter(context , R.layout.sms_thread_list_item, messages); 
	listView.setAdapter(adapter); // The list adapter
	
   // Create the interstitial
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
    requestAd();
    // Only this callback moves on after an ad; showing the ad in onItemClick does not navigate by
    // itself.
    interstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
        	
          requestAd(); 
          // Example: a tap stores an address, the user closes the ad, the screen opens, and
          // address becomes the empty string, so another close with no tap fails this check.
          if(address.length() > 0)
          {            
        	  Intent intent = new Intent(context, Deleted_list_from_thread.class);
        	  intent.putExtra(addressExtraKey, address);
        	  startActivity(intent);
        	  address="";
          }
          
        }
    });

	
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
    
        
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    	{
    		// Reads the entry back through the adapter at the tapped position.
    		SmsMessage2 msg = (SmsMessage2)listView.getAdapter().getItem(position);
    		
    		
    		
    		// Display interstitialAd        
    		if (interstitialAd.isLoaded()) {
    		
    			interstitialAd.show();
    			// Stored after show(); onAdClosed reads it once the user closes the ad.
    			address = msg.address;
    			
    			
    		} else 
    		{
    			// No ad ready, so the thread screen opens at once with the tapped address.
    			Intent intent = new Intent(context, Deleted_list_from_thread.class);
    			intent.putExtra(addressExtraKey,msg.address);
    			startActivity(intent);
    		}
    	}
    });
	}
	
    
    
}

//------------ Inflate menu settings to the action bar------

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    
    // Returning true makes the inflated menu visible.
    return true;
}

/**
 * Each handled menu id returns true; any other id falls through to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
//----------------------------------------------- Items  ----------------------------------------------------------------------------
    	if(item.getItemId() == R.id.about){
    		
    		//Create a toast for the about us 
    		 // Get the Calendar object
    		Calendar now = Calendar.getInstance();
    		// The about toast appends the current calendar year taken from the device clock.
    		Toast.makeText(this, getString(R.string.app_title)+" \n "+getString(R.string.copyright) +" "+ now.get(Calendar.YEAR)+"\n Example Apps", Toast.LENGTH_LONG).show();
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
    	else if(item.getItemId() == R.id.buy_pro){
    		
    		openBuyProPage();
    		return true;
    		
    	}

//-------------------------------------------------------------------------------------------------------------------------------------

    return super.onOptionsItemSelected(item);
}
}
