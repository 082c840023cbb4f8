/*
 * Lists the backed-up SMS that SmsUtils reports as deleted and puts the ones the user selects back
 * into the device's inbox. An empty list sends the user to No_deleted_SMS_found instead. The
 * recovery button, either directly or after an interstitial closes, asks on KitKat and later to
 * make this app the default SMS app. recoverSelected runs at once if the app already holds that
 * role, or from onActivityResult once the switch succeeds. onDestroy hands the role back to the
 * package recorded at start-up.
 */
package aldaren.sms.recovery.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class Native_deleted_list_by_date extends AppCompatActivity {
	boolean recovered;
	String ownPackageName;
	/**
	 * Default SMS package captured in onCreate, before this app may take the role, so onDestroy
	 * can give it back; it stays null below KitKat.
	 */
	String defaultSmsPackage;
	/**
	 * Backs the list adapter; each message's selected flag (above zero means chosen) is set by the
	 * select-all menu items and read by recoverSelected.
	 */
	ArrayList<SmsMessage2> messages;

	ArrayList<SmsMessage2> selectedMessages;

	BackupAdapter database;

	SmsUtils smsUtils = new SmsUtils();
	private InterstitialAd interstitialAd;
	private ListView listView = null;

	private SmsListAdapter listAdapter = null;

	Context context;

	private void loadInterstitial(){
		AdRequest adRequest = new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequest);
	}

	/**
	 * Stops SMSSendService, then inserts every selected message into the inbox through SmsUtils.
	 * Next it removes those messages' backup entries by their original id, refreshes the store
	 * with saveMessagesToDatabase, restarts the service and finishes. Stopping and starting go
	 * through the context field; acontext only builds the intent.
	 */
	public void recoverSelected(Context acontext) {
		selectedMessages = new ArrayList<SmsMessage2>();
		//Stop DB changed Observer
		Intent servIntent = new Intent(acontext,
                SMSSendService.class);
		context.stopService(servIntent);
		for (int i = 0; i < messages.size(); i++)
			if (messages.get(i).getSelected() > 0){
				smsUtils.insertIntoInbox(messages.get(i), this);
				selectedMessages.add(messages.get(i));
				recovered = true;
			}

		database = new BackupAdapter(this);
		database.open();
		for (int i = 0; i < selectedMessages.size(); i++) {
			database.deleteByOriginalId(selectedMessages.get(i).id);
		}
		saveMessagesToDatabase();
		database.close();
		context.startService(servIntent);
		selectedMessages.clear();
		selectedMessages = null;

		finish();
	}
	/**
	 * Reads every SMS on the device and passes them to insertMissing of a local BackupAdapter that
	 * shadows the database field; the service is left alone here, since recoverSelected has
	 * already stopped it.
	 */
	public void saveMessagesToDatabase() {
		Context appContext = getApplicationContext();
		BackupAdapter database = new BackupAdapter(appContext);
		database.open();
		Vector<SmsMessage2> messages = new Vector<SmsMessage2>();
		smsUtils.readAllSms(messages, appContext);
		database.insertMissing(messages);
		messages.clear();
		database.close();
	}

	public void openContactsRecoveryMarket() {
		// Opens the store page for the named package through the market: scheme; the image variant
		// below works the same way.
		Intent goToMarket =
		    new Intent(Intent.ACTION_VIEW, Uri
		                   .parse("market://details?id="
		                          + "aldaren.contacts.recovery"));
		this.startActivity(goToMarket);
	}

	public void openImageRecoveryMarket() {
		Intent goToMarket =
		    new Intent(Intent.ACTION_VIEW, Uri
		                   .parse("market://details?id="
		                          + "easy.image.recovery"));
		this.startActivity(goToMarket);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the change-default-SMS request. Recovery runs only when the user
		// accepted and the default package is now this app, so a refusal recovers nothing.
		if(requestCode == 1)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Log.i("DEFAULT SMS Pakage", Telephony.Sms.getDefaultSmsPackage(this));
				if (Telephony.Sms.getDefaultSmsPackage(this).equals(ownPackageName))
					recoverSelected(this);
			}
		}
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_deleted_list_by_date);

		// Set toolbar
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar6);
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		context = this;
		ownPackageName = getPackageName();
		// getDefaultSmsPackage exists only from KitKat (API 19), hence this guard and the NewApi
		// suppressions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
		}

		listView = (ListView) findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
// Load ad
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

// Prepare the Interstitial Ad
		interstitialAd = new InterstitialAd(Native_deleted_list_by_date.this);

// Insert the Ad Unit ID
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

// Interstitial Ad load Request
		loadInterstitial();

		// Closing the ad reloads the next one, then repeats the button's no-ad path: the
		// default-SMS dialog on KitKat and later, or direct recovery before that. The dialog can't
		// be dismissed with back; No just cancels it and nothing is recovered.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
				// Ask to become the default SMS app before recovering
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Native_deleted_list_by_date.this);
					builder.setTitle(R.string.SMS_Dialog_title);
					builder.setMessage(R.string.SMS_Dialog_msg)
					    .setCancelable(false)
					    .setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int id)
						{
							if (!ownPackageName.equals(Telephony.Sms.getDefaultSmsPackage(Native_deleted_list_by_date.this)))
							{
								Intent smsAppIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								smsAppIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ownPackageName);
								startActivityForResult(smsAppIntent, 1);
							}
							else
							{
								// Ready to recover
								recoverSelected(Native_deleted_list_by_date.this);
							}
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
				    alert.show();
				}
				else
				{
					// Ready to recover
					recoverSelected(Native_deleted_list_by_date.this);
				}
			}
		});
		messages = new ArrayList<SmsMessage2>();
		smsUtils.loadDeletedBackupsByDate(messages, context);

		// When nothing is found the activity hands over to No_deleted_SMS_found and finishes
		// before any list or button is set up.
		if (messages.size() == 0) {
			startActivity(new Intent(this, No_deleted_SMS_found.class));
			finish();
			return;
		}
		listAdapter =
		    new SmsListAdapter(context, R.layout.sms_even, messages);
		listView.setAdapter(listAdapter);
		Button recoveryButton = (Button)findViewById(R.id.recovery_button);

		// With a loaded interstitial the click only shows the ad, and recovery continues from
		// onAdClosed; otherwise the default-SMS dialog or direct recovery runs right away.
		recoveryButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				final Native_deleted_list_by_date activity = Native_deleted_list_by_date.this;
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					// Ask to become the default SMS app before recovering
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.SMS_Dialog_title);
						builder.setMessage(R.string.SMS_Dialog_msg)
						    .setCancelable(false)
						    .setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int id)
							{
								if (!ownPackageName.equals(Telephony.Sms.getDefaultSmsPackage(Native_deleted_list_by_date.this)))
								{
									Intent smsAppIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
									smsAppIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ownPackageName);
									startActivityForResult(smsAppIntent, 1);
								}
								else
								{
									// Ready to recover
									recoverSelected(Native_deleted_list_by_date.this);
								}
							}

						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						// Ready to recover
						recoverSelected(Native_deleted_list_by_date.this);
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				// Only marks the list view as selected; the messages' selection flags aren't
				// changed here.
				listView.setSelected(true);

			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.native_deleted_list_by_date, menu);
		return true;
	}
	/**
	 * If this app still holds the default SMS role on exit, it asks to hand the role back to the
	 * defaultSmsPackage recorded in onCreate.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onDestroy()
	{
		// Give the default SMS role back to the previous app
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (ownPackageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
					Intent smsAppIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
					smsAppIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
					startActivity(smsAppIntent);
			}
		}
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Calendar today = Calendar.getInstance();
		// Select all and unselect all set every message's flag to 1 or 0, then
		// notifyDataSetChanged redraws the rows.
		if (item.getItemId()==R.id.action_select_all){
			for (int i = 0; i < messages.size(); i++)
				messages.get(i).setSelected(1);
			listAdapter.notifyDataSetChanged();
			return true;
		}
		if (item.getItemId()==R.id.action_unselect_all){
			for (int i = 0; i < messages.size(); i++)
				messages.get(i).setSelected(0);
			listAdapter.notifyDataSetChanged();

			return true;
		}
		if (item.getItemId()==R.id.contact_rec){
			openContactsRecoveryMarket();
			return true;
		}
		if (item.getItemId()==R.id.img_rec){
			openImageRecoveryMarket();

			return true;
		}
		if (item.getItemId()==R.id.about){
			Toast.makeText(this, getString(R.string.app_title)+" \n "+ getString(R.string.copyright)+" "+String.valueOf(today.get(Calendar.YEAR)) +"\n ORVANTA", Toast.LENGTH_LONG).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
