/*
 * Serves as the launcher screen that ties the SMS backup pieces together. On creation it loads
 * banner and interstitial ads and asks for permission to write to external storage. Once that
 * permission is granted it stores monitoring settings, starts SMSSendService, schedules a daily
 * broadcast to SMS_Recovery_TASKS and copies the device's current SMS into the BackupAdapter
 * store. Button handlers refresh the deleted-message marks and open the list or recovery screens,
 * deferring through pendingAction while an interstitial is showing. DownloadTask fetches an apk
 * into internal storage behind progress dialog 0 and passes it to the system installer.
 */
package aldaren.sms.recovery.demo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import aldaren.model.BackupAdapter;
import aldaren.model.DeviceChecker;
import aldaren.model.FileLogger;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Vector;

public class Main extends AppCompatActivity {
	/**
	 * Runs the apk download as a raw AsyncTask. doInBackground works on a worker thread, while
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and forward to the
	 * helpers below. Being an inner class, it reads and writes Main's downloadedFilePath and
	 * progressDialog directly, and progress travels as a one-element String array holding a
	 * percentage.
	 */
	class DownloadTask extends AsyncTask{

		private WeakReference<Main> mainActivity;

		DownloadTask(Main mainActivity){
			this.mainActivity = new WeakReference<Main>(mainActivity);
		}

		/**
		 * Uses only urls[0]. The first connection serves just to read the content length, and the
		 * bytes come from a second stream opened by openStream. Output goes to
		 * download_/apkFileName under the app's internal files directory, overwriting any earlier
		 * copy, and the path is returned, or null after any exception.
		 */
		protected String download(String... urls) {
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(urls[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int fileLength = connection.getContentLength();
				/* Download and save the apk */
				input = new BufferedInputStream(url.openStream()
					, 8192);

				File path = getFilesDir();
				File dlTempDir = new File(path,"download_/");
				dlTempDir.mkdir();
				File dlTmpFile = new File(dlTempDir,apkFileName);
				downloadedFilePath = dlTmpFile.toString();
				Log.d("ORVANTA_TAG",downloadedFilePath);
				output = new FileOutputStream(downloadedFilePath);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// total is a long, so total * 100 stays exact for large files; for example,
					// 524288 bytes read of 1048576 gives (524288 * 100) / 1048576 = 50, published
					// as "50".
					total += count;
					// publishing the progress....
					publishProgress(new String[]{"" + (int) ((total * 100) / fileLength)});
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return downloadedFilePath;
			} catch (Exception e) {
				// Any failure (malformed URL, network error, disk error) lands here: both streams
				// are closed if open and the method falls through to return null.
				Log.e("Error: ", String.valueOf(e));
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread with download's result. Dialog 0 is dismissed before the null
		 * check, so the progress bar also closes when the download failed.
		 */
		protected void installApk(String result){

			dismissDialog(0);
			if (result == null)
				return;
			/* Stuff to install the downloaded apk */
			Intent installIntent;
			if(Build.VERSION.SDK_INT >= 24){
				Log.d("ORVANTA_TAG", " > 24");
				installIntent = new Intent(Intent.ACTION_VIEW);

				Uri apkFileUri = FileProvider.getUriForFile(
				    getApplicationContext()
				    , "aldaren.sms.recovery.demo.provider"
					,new File(downloadedFilePath));
				Log.d("ORVANTA_TAG", apkFileUri.toString());

				installIntent
				    .setDataAndType(
				        apkFileUri
				        , "application/vnd.android.package-archive");

				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			}else{
				Log.d("ORVANTA_TAG", " < 24");
				installIntent = new Intent();
				installIntent.setAction(Intent.ACTION_VIEW);
				Log.d("ORVANTA_TAG", downloadedFilePath);
				// The installer reads a plain file URI itself, so the apk and its folder are opened to it
				new File(downloadedFilePath).setReadable(true, false);
				new File(downloadedFilePath).getParentFile().setExecutable(true, false);
				installIntent.setDataAndType(Uri.fromFile(
				                                 new File(downloadedFilePath))
				                             , "application/vnd.android.package-archive");
			}

			// Needed because the installer is started from the application context, which has no
			// task of its own.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(installIntent);
		}

		protected void updateProgress(String... progress)
		{
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return download((String[])params);
		}

		@Override
		protected void onPostExecute(Object result){
			installApk((String)result);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Shows dialog 0 before any work starts; the first call goes through onCreateDialog,
			// which assigns progressDialog before the first progress update arrives.
			showDialog(0);

		}

		@Override
		protected void onProgressUpdate(Object[] values){
			updateProgress((String[])values);
		}
	}
	/**
	 * Location of the telephony provider's SMS database; start_recovery requires this file to
	 * exist before it opens the recovery screen.
	 */
	@SuppressLint("SdCardPath")
	final String dbPath = "/data/data/com.android.providers.telephony/databases/mmssms.db";
	@SuppressLint("SdCardPath")
	final String dbWalPath = "/data/data/com.android.providers.telephony/databases/mmssms.db-wal";
	final String logPath= "/sms.recovery/log.txt";
	/**
	 * Keys in the "smsrecovery" preferences, written when the storage permission is granted and
	 * read back to decide whether to start the monitoring service and the daily alarm.
	 */
	final String contentChangeKey = "on_content_change";
	final String dailyAlarmKey = "on_daily_alarm";
	final String lastContentChangeKey = "last_content_change";

	/**
	 * Empty means nothing is deferred; otherwise it holds one of the action keys, set when an
	 * interstitial is shown and consumed and cleared in onAdClosed.
	 */
	String pendingAction = "";
	/* Path of the downloaded apk that should be installed */
	private String downloadedFilePath = "";

	private ProgressDialog progressDialog;

	private static String downloadUrl = "https://www.orvanta.example/download/sms.recovery.demo.apk";

	private static String apkFileName = "aldaren.sms.recovery.demo.apk";

	private Context context;

	private InterstitialAd interstitialAd;

	private View clickedView;

	BackupAdapter database;

	DeviceChecker deviceChecker = new DeviceChecker();

	FileLogger logger = new FileLogger();

	SmsUtils smsUtils = new SmsUtils();
	final String smsCompleteKey = "SMS_complete";
	final String smsThreadKey = "SMS_thread";
	final String smsRecoveryKey = "SMS_recovery";
	final String doUpgradeKey = "DoUpgrade";

	private void loadInterstitial(){
		AdRequest adRequest = new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequest);
	}

	/**
	 * Request code 1233 routes the answer to the first case of onRequestPermissionsResult.
	 */
	private void requestStoragePermission(){
		ActivityCompat
		    .shouldShowRequestPermissionRationale(this
		        , Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1233);
	}

	public void aldaren(View view){
		startDownload();

	}

	public boolean hasStoragePermission(){
		int res = ContextCompat
		              .checkSelfPermission(this
		                  , Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(res==PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Ignore the orientation sensor
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		setContentView(R.layout.activity_main);
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar2);
		setSupportActionBar(toolbar);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		context = this;
		pendingAction = "";
		AdView mAdView2 = (AdView) findViewById(R.id.adView2);
		AdRequest adRequest2 = new AdRequest.Builder().build();
		mAdView2.loadAd(adRequest2);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest3 = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest3);
// Prepare the Interstitial Ad
		interstitialAd = new InterstitialAd(Main.this);

// Insert the Ad Unit ID
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

// Interstitial Ad load Request
		loadInterstitial();

		// Closing the ad reloads the next one at once, so a later isLoaded check can succeed, and
		// then finishes whatever the click deferred. For example, show_deleted_intent with a
		// loaded ad sets smsThreadKey, and closing the ad opens Deleted_list_by_thread.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitial();
				if (pendingAction.length()>0) {

					if (pendingAction.contentEquals(smsCompleteKey)) {
						startActivity(new Intent(Main.this, Native_deleted_list_by_date.class));
					}
					else if (pendingAction.contentEquals(smsThreadKey)) {
						startActivity(new Intent(Main.this, Deleted_list_by_thread.class));
					}
					else if (pendingAction.contentEquals(smsRecoveryKey)) {
						Intent intent = new Intent(Main.this, ResultActivity_new.class);
						intent.putExtra("MySpecialKey", "Starting");
						startActivity(intent);
					}
					else if (pendingAction.contentEquals(doUpgradeKey)) {
						startDownload();
					}
					pendingAction = "";
				}
			}
		});
		// Main closes once the permission is refused for good (onRequestPermissionsResult)
		if (!hasStoragePermission()) {
			// When the permission is already held no result callback follows, so the service,
			// alarm and backup setup in onRequestPermissionsResult runs only after a request is
			// answered with a grant.
			requestStoragePermission();
		}




	}
	/**
	 * Only id 0 builds a dialog: a determinate horizontal bar from 0 to 100, kept in
	 * progressDialog for updateProgress; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		case 0:
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setMessage("Downloading file. Please wait...");
			this.progressDialog.setIndeterminate(false);
			this.progressDialog.setMax(100);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setCancelable(true);
			this.progressDialog.show();
			return this.progressDialog;
		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

// Unlock screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Calendar today = Calendar.getInstance();
		if (item.getItemId()==R.id.about){
			Toast.makeText(this, getString(R.string.app_title)+" \n "+ getString(R.string.copyright)+" "+String.valueOf(today.get(Calendar.YEAR)) +"\n ORVANTA", Toast.LENGTH_LONG).show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Code 1233 asks again while the system still offers a rationale, and finishes Main once
		// it does not; only a grant falls through to the setup below. Code 1234 goes straight to
		// the same grant check, and any other code returns without doing anything.
		switch (requestCode) {
		case 1233:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// write to external storage is granted
			} else {
				// if write access wasn't granted, re-request permission; refused for good, Main closes
				if (ActivityCompat
				         .shouldShowRequestPermissionRationale(this,
				                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					ActivityCompat.requestPermissions(this,
					    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
					    , 1233);
					return;
				}
				finish();
			}
			break;
		case 1234:
			break;
		default:
			return;
		}
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Save setting data
			SharedPreferences sp = getSharedPreferences("smsrecovery", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putBoolean("recovered", false);
				editor.putBoolean(contentChangeKey, true);
				editor.putBoolean(dailyAlarmKey, true);
				// Seconds since the epoch, cut to an int before being stored as a long; for
				// example, 90500 ms becomes 90.
				int time = (int)(System.currentTimeMillis() / 1000);
				editor.putLong(lastContentChangeKey, time);
				editor.apply();
			}
			// Start monitoring sms db
			if (sp.getBoolean(contentChangeKey, true)) {
				// Reached whenever the editor was obtained, because both flags were just stored as
				// true.
				Intent i = new Intent(this, SMSSendService.class);
				startService(i);
			}
			if (sp.getBoolean(dailyAlarmKey, true)) {
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// Request code 0 with no flags yields a PendingIntent equal to any earlier one for
				// the same intent, so a repeated grant replaces the alarm instead of adding
				// another.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this,
						SMS_Recovery_TASKS.class), 0);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// Only the hour is changed, so minutes and seconds stay as they are now. At 15:40
				// the first trigger is 12:40 today, which has already passed, so the alarm manager
				// delivers it at once and then every day.
				calendar.set(Calendar.HOUR_OF_DAY, 12);
				assert am != null;
				am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, pi);
			}
			backupMessages();
		}
	}
	/**
	 * Refreshes the deleted marks before the list screen reads them. With a loaded interstitial
	 * the screen opens only after the ad closes, through pendingAction; otherwise it opens at
	 * once.
	 */
	public void native_deleted_list_intent(View view) {
		this.clickedView = view;
		markDeletedMessages();
		if(interstitialAd.isLoaded()){
			interstitialAd.show();
			pendingAction = smsCompleteKey;
		}
		else{
			startActivity(new Intent(this, Native_deleted_list_by_date.class));
		}


	}

	public void show_deleted_intent(View view) {
		this.clickedView = view;
		markDeletedMessages();
		if(interstitialAd.isLoaded()){
			interstitialAd.show();
			pendingAction = smsThreadKey;
		}
		else{
			startActivity(new Intent(this, Deleted_list_by_thread.class));
		}

	}
	/**
	 * Without the storage permission it returns silently when a rationale would be shown, or else
	 * requests it with code 1233 and returns. With the permission, a rooted device with a mounted
	 * SD card and an existing SMS database gets an sms.recovery folder on external storage and
	 * then ResultActivity_new, after an interstitial if one is loaded. Otherwise a rooted device
	 * gets an error toast and an unrooted one gets Not_rooted.
	 */
	public void start_recovery(View view) {

		if (ContextCompat
		        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat
			        .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1233);
			return;
		}
		File f = new File(dbPath);
// Check if device is rooted/supersu and error details if necessary
		Intent intent;
		if ( deviceChecker.isRooted() && deviceChecker.isSdCardMounted() && f.exists()){
			String exDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			File dbPath = new File(exDir+"/sms.recovery");
			if (!dbPath.exists()){
				dbPath.mkdirs();
			}

			if(interstitialAd.isLoaded()){
				interstitialAd.show();
				pendingAction = smsRecoveryKey;
				return;
			}
			intent = new Intent(this, ResultActivity_new.class);
			intent.putExtra("MySpecialKey", "Starting");

		}else{
			if (deviceChecker.isRooted()){
				int msg;
				if (!deviceChecker.isSdCardMounted())
					msg = R.string.ERROR_SD_not_mounted;
				else {
					if (f.exists())
						return;
					msg = R.string.ERROR_DB_not_found;
				}
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			}
			else
				intent = new Intent(this, Not_rooted.class);
		}
		startActivity(intent);
	}

	public void startDownload() {
		new DownloadTask(this).execute(new String[]{downloadUrl});
	}

	/**
	 * Reads every SMS the device holds through SmsUtils and passes them to
	 * BackupAdapter.markDeleted, opening and closing the store within the call.
	 */
	public void markDeletedMessages() {
		Context appContext = getApplicationContext();
		database = new BackupAdapter(appContext);
		database.open();
		Vector<SmsMessage2> messages = new Vector<SmsMessage2>();
		smsUtils.readAllSms(messages, appContext);
		database.markDeleted(messages);
		messages.clear();
		database.close();
	}

	/**
	 * Stops SMSSendService, reads every current SMS and passes them to
	 * BackupAdapter.insertMissing, then starts the service again, so the bulk write happens while
	 * the service is stopped.
	 */
	public void backupMessages() {
		Intent servIntent = new Intent(getApplicationContext(), SMSSendService.class);
		getApplicationContext().stopService(servIntent);

		Context appContext = getApplicationContext();
		database = new BackupAdapter(appContext);
		database.open();
		Vector<SmsMessage2> messages = new Vector<SmsMessage2>();
		smsUtils.readAllSms(messages, appContext);
		database.insertMissing(messages);
		messages.clear();
		database.close();
		getApplicationContext().startService(servIntent);
	}
}
