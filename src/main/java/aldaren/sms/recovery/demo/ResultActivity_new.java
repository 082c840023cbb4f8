/*
 * Finds deleted SMS messages by scanning a copy of the system SMS database file byte by byte, then
 * lists them. onCreate sets up the toolbar, the list and an interstitial ad, then starts
 * SmsScanTask. In the background the task copies the database, or only its write-ahead log if one
 * exists, into app storage and looks for records that match a column header. It merges the hits
 * with provider messages, backup records and entries from a logs database, deduplicated by body
 * prefix, and saves them. It reports stages through publishProgress codes that updateProgress
 * turns into dialog text. showResults fills the list, and a tap opens Recover_from_new_result with
 * the message address, either at once or through pendingAddress after the ad closes.
 */
package aldaren.sms.recovery.demo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import aldaren.model.ContactUtils;
import aldaren.model.FileLogger;
import aldaren.model.SmsCounter;
import aldaren.model.SmsDraft;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;
import aldaren.model.BackupAdapter;
import aldaren.model.DeletedAdapter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ResultActivity_new extends AppCompatActivity
{
	/**
	 * Set to this activity in onCreate. SmsScanTask reaches it through its weak reference for
	 * dialogs, adapters and file copies.
	 */
	Context context;
	SmsScanTask scanTask;
	
	private InterstitialAd interstitialAd;
	/**
	 * Intent extra key for the tapped address. Both the direct tap path and onAdClosed use it, so
	 * Recover_from_new_result must read the same key.
	 */
	private final String addressKey= "adresse";
	/**
	 * Holds the tapped address while the interstitial is showing. onAdClosed consumes it and
	 * resets it to an empty string so the same address does not open twice.
	 */
	String pendingAddress;
	
	private ListView listView = null;
	
    /**
     * Runs once from onCreate and again each time the listener's onAdClosed() fires.
     */
    private void requestAdLoad() {
		 		
		AdRequest adRequest = new AdRequest.Builder()
		.build();
		// A new load is requested after each close so an ad can be ready for the next tap, because
		// isLoaded() decides which path a tap takes.
		interstitialAd.loadAd(adRequest);
		
	}
    
    /**
     * Each of the three open…Page methods sends an ACTION_VIEW intent for a market: URI that
     * differs only in the package id. onOptionsItemSelected calls them.
     */
    public void openContactsAppPage()
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.contacts.recovery"));
        startActivity(marketIntent);
    }

    public void openImageAppPage()
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.image.recovery"));
        startActivity(marketIntent);
    }
    
    public void openSmsAppPage()
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.sms.recovery"));
        startActivity(marketIntent);
    }
	
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// The screen ignores the orientation sensor while it is open. onDestroy switches back to
		// sensor-driven orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_result_new);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar15);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
				
		context=this;
        
        listView= (ListView) findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
            
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
										
		// The first load is requested before the listener is attached, so onAdClosed only applies
		// to ads shown later.
		requestAdLoad();
			
		// If an address was stored by a list tap while interstitialAd.isLoaded() was true, it is
		// opened here once onAdClosed() fires, then cleared so it does not open again.
		interstitialAd.setAdListener(new AdListener()
		{

			@Override
			public void onAdClosed()
			{
					requestAdLoad();
					
					if(pendingAddress.length()>0)
					{
						Intent intent = new Intent(ResultActivity_new.this, Recover_from_new_result.class);
						intent.putExtra(addressKey, pendingAddress);
						
						startActivity(intent);
						pendingAddress="";
					}
					
			}
			
			});
		
		// The task is created anew on every onCreate, so its status is always PENDING here and
		// execute() always runs. An AsyncTask instance can be executed only once.
		scanTask= new SmsScanTask(this);
		
		if(scanTask.getStatus()==AsyncTask.Status.PENDING)
    	{
    		scanTask.execute();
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
	protected void onDestroy() {

		super.onDestroy();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	
        // Each handled item id returns true. Any other id falls through to the superclass.
        if (item.getItemId() == R.id.about)
        {
        	Calendar c = Calendar.getInstance();			
			// The about text joins two string resources with the current calendar year.
			Toast.makeText(this, getString(R.string.app_title)+" \n "+getString(R.string.copyright)+" "+String.valueOf(c.get(Calendar.YEAR))+"\n ACME Apps", Toast.LENGTH_LONG).show();
			return true;
        }
        else if (item.getItemId() == R.id.contact_rec)
        {
            openContactsAppPage();
			return true;
        }
        else if (item.getItemId() == R.id.img_rec)
        {
            openImageAppPage();
			return true;
        }
        else if (item.getItemId() == R.id.buy_pro)
        {
            openSmsAppPage();
			return true;
        }
		else
        return super.onOptionsItemSelected(item);
    }
   
    /**
     * Static nested task that holds the activity only through a WeakReference, so the running task
     * does not keep the activity alive. The AsyncTask callbacks at the end delegate to scanSms,
     * updateProgress and showResults. Fields set in onPreExecute and scanSms are read later on the
     * UI thread.
     */
    public static class SmsScanTask extends AsyncTask<Void, Integer, Long>
	{
		SmsUtils smsReader = new SmsUtils();
		FileLogger logger = new FileLogger();
		ContactUtils byteUtils = new ContactUtils();

		/**
		 * Fixed absolute paths of the SMS database, its -wal file and a logs database.
		 * onPreExecute checks whether the last two exist.
		 */
		@SuppressLint("SdCardPath")
		final String mmssmsPath = "/data/data/com.android.providers.telephony/databases/mmssms.db";
		@SuppressLint("SdCardPath")
		final String mmssmsWalPath = "/data/data/com.android.providers.telephony/databases/mmssms.db-wal";
		@SuppressLint("SdCardPath")
		final String logsDbPath = "/data/data/com.sec.android.provider.logsprovider/databases/logs.db";

		/**
		 * Set in onPreExecute from file existence. scanSms clears hasLogs when the logs copy does
		 * not end up in getFilesDir().
		 */
		boolean hasLogs = false;
		boolean hasWal = false;
		byte[] scanBuffer;
		/**
		 * bytesScanned and fileLength feed the percentage shown for progress code 48.
		 */
		long bytesScanned;
		long fileLength;

		AlertDialog.Builder dialogBuilder;
		AlertDialog noDeletedDialog;
		ProgressDialog progressDialog;
		String logsCopyPath;

		/**
		 * smsList holds provider messages plus backup records and serves only as a dedupe
		 * reference. deletedSmsList holds messages from readSmsLogs. resultList collects the found
		 * messages.
		 */
		Vector<SmsDraft> smsList;
		Vector<SmsDraft> deletedSmsList;
		ArrayList<SmsDraft> resultList;
		ArrayList<SmsMessage2> rawRecords;

		/**
		 * Maps a column name to its header bytes. LinkedHashMap keeps insertion order, and the
		 * offset walk in scanSms depends on that order because each field's offset is the sum of
		 * the widths of the keys before it.
		 */
		LinkedHashMap<String, byte[]> headerMap = new LinkedHashMap<String, byte[]>();

		private WeakReference<ResultActivity_new> activityRef;
		RandomAccessFile dbFile;

		SmsScanTask(ResultActivity_new activity)
		{
			super();
			this.activityRef = new WeakReference<ResultActivity_new>(activity);
		}

		/**
		 * Always returns null. Found messages are saved through restoreDeletedList, which
		 * showResults later reads back, and an open failure returns early after progress code 128.
		 */
		protected Long scanSms(Void... params)
		{

			// These placeholders are inserted first so they lead the key order. They are skipped
			// when offsets advance, and headersize is overwritten with the computed header length
			// after each match.
			headerMap.put("headersize", new byte[9]);
			headerMap.put("magic", new byte[9]);

			// The scan below reads the address, date, type and body entries from this map, so they
			// must be present after this call.
			smsReader.readSmsColumns(headerMap, activityRef.get());

			resultList = new ArrayList<SmsDraft>();
			rawRecords= new ArrayList<SmsMessage2>();

			String externalRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			
			// A directory on external storage is used as a staging area for the copies.
			File logdir = new File(externalRoot + "/" + "sms.recovery");

			if (!logdir.exists())
			{
				logdir.mkdirs();
			}

			// The copy takes three steps: system path to the staging directory, staging directory
			// to app files, then delete the staged copy. Each step catches its own exception so
			// that a failure does not skip the next step. Success is judged afterwards only by
			// whether the file exists in getFilesDir().
			if (hasLogs)
			{
				String copyFrom = logdir.getAbsolutePath() + "/" + "logs.db";

				try
				{
					logger.copyFile(logsDbPath, logdir.getAbsolutePath());

				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				try
				{
					logger.copyFile(copyFrom, "logs.db", activityRef.get().context);
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				try
				{
					logger.deleteFile(copyFrom);
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				logsCopyPath = activityRef.get().getFilesDir().toString() + "/logs.db";

				if (!(new File(logsCopyPath)).exists())
				{
					hasLogs = false;
				}
			}

			// When a -wal file exists, only that file is copied and scanned, not mmssms.db itself.
			// Otherwise the main database is copied and scanned.
			if (hasWal)
			{
				String copyFrom = logdir.getAbsolutePath() + "/"
						+ "mmssms.db-wal";

				try
				{
					logger.copyFile(mmssmsWalPath,
							logdir.getAbsolutePath());

				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				try
				{
					logger.copyFile(copyFrom, "mmssms.db-wal", activityRef.get().context);
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}
				finally
				{
					// The finally block removes the staged copy from external storage even when
					// the second copy fails.
					logger.deleteFile(copyFrom);
				}

				String filesPath = activityRef.get().getFilesDir().toString() + "/mmssms.db-wal";
				publishProgress(16);
				try
				{
					dbFile = new RandomAccessFile(filesPath, "r");
				}
				catch (IOException e)
				{

					// Code 128 shows an error toast. Returning here skips the byte scan and the
					// save, but onPostExecute still runs showResults.
					publishProgress(128);

					return null;
				}

				publishProgress(32);

			}

			else
			{
				String copyFrom = logdir.getAbsolutePath() + "/"
						+ "mmssms.db";

				try
				{
					logger.copyFile(mmssmsPath, logdir.getAbsolutePath());

				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				try
				{
					logger.copyFile(copyFrom, "mmssms.db", activityRef.get().context);
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}
				finally
				{
					logger.deleteFile(copyFrom);
				}

				String filesPath = activityRef.get().getFilesDir().toString() + "/mmssms.db";
				publishProgress(16);
				try
				{
					dbFile = new RandomAccessFile(filesPath, "r");
				}
				catch (IOException e)
				{

					publishProgress(128);

					return null;
				}

				publishProgress(32);

			}

			// smsList gets provider messages, and the loop below appends backup records, so scan
			// hits whose body prefix already appears in either are not treated as deleted.
			smsList = new Vector<SmsDraft>();
			smsReader.readSmsFromProvider(smsList, activityRef.get().context);

			if (hasLogs)
			{
				deletedSmsList = new Vector<SmsDraft>();
				smsReader.readSmsLogs(deletedSmsList, activityRef.get().context);

				try
				{
					// The logs copy in app storage is deleted once its messages have been read.
					logger.deleteFile(logsCopyPath);
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}
			}

			// resultList starts with the entries loadDeletedList supplies. Scan hits whose body
			// prefix matches any of them are not added again.
			smsReader.loadDeletedList(resultList, activityRef.get().context);
			
			BackupAdapter smsDb= new BackupAdapter(activityRef.get().context);
			smsDb.open();	
			
            smsReader.loadDeletedBackupsByDate(rawRecords,activityRef.get().context);
            
            for(int r=0; r<rawRecords.size(); r++)
		    {
		    	SmsDraft rec= new SmsDraft();
		    	rec.address=rawRecords.get(r).address;
		    	rec.body=rawRecords.get(r).body;
		    	rec.date=rawRecords.get(r).date;
		    	rec.type=rawRecords.get(r).type;		    	
		    	smsList.add(rec);		    	
		    }
		    
		    smsDb.close();
			
			publishProgress(48);

			SmsCounter addressPos = new SmsCounter();
			SmsCounter datePos = new SmsCounter();
			SmsCounter typePos = new SmsCounter();
			SmsCounter bodyPos = new SmsCounter();

			// The window is the larger of 9 plus the map size and 21 bytes. With 6 map entries, 9
			// + 6 = 15 is raised to 21. With 15 entries the window is 24.
			int minHeaderLength = 9 + headerMap.size();
			if (minHeaderLength < 9 + 12)
				minHeaderLength = 9 + 12;

			scanBuffer = new byte[minHeaderLength];

			try
			{

				bytesScanned = 0l;
				fileLength = dbFile.length();

				// walk the raw database file byte by byte looking for SMS record headers
				for (int currentPos = 0; currentPos < dbFile.length(); )
				{

					// The window is zeroed first so that a short read near the end of the file
					// leaves zeros instead of bytes from the previous position.
					for (int i = 0; i < scanBuffer.length; i++)
						scanBuffer[i] = 0;

					dbFile.seek(currentPos);
					dbFile.read(scanBuffer, 0, scanBuffer.length);

					// isSmsRecord compares the window with headerMap. Only a match leads to field
					// extraction.
					if (smsReader.isSmsRecord(headerMap, scanBuffer))
					{

						byte[] headerSize = new byte[9];

						SmsDraft msg = new SmsDraft();
						Iterator<String> iter = headerMap.keySet().iterator();

						// hsize counts header bytes, one for each key whose first code is
						// non-negative and two for each negative one, including both placeholders.
						// actPos is the running payload offset, and each field records it before
						// its own width is added.
						int hsize = 0;
						int actPos = 0;

						while (iter.hasNext())
						{
							String key = iter.next();

							// negative type codes take two header bytes
							if (headerMap.get(key)[0] >= 0)
								hsize++;

							else
								hsize += 2;
 
							if (key.contentEquals("address"))
							{
								addressPos.offset = actPos;
								addressPos.size = byteUtils
										.mapTypeCode(headerMap.get(key)[0]);

								logger.writeLog("address offset: "
										+ String.valueOf(addressPos.offset));

							}

							else if (key.contentEquals("date"))
							{
								datePos.offset = actPos;
								datePos.size = byteUtils
										.mapTypeCode(headerMap.get(key)[0]);

								logger.writeLog("date offset: "
										+ String.valueOf(datePos.offset));

							}

							else if (key.contentEquals("type"))
							{
								typePos.offset = actPos;
								typePos.size = byteUtils
										.mapTypeCode(headerMap.get(key)[0]);

								logger.writeLog("type offset: "
										+ String.valueOf(typePos.offset));

							}

							else if (key.contentEquals("body"))
							{
								bodyPos.offset = actPos;

								logger.writeLog("body offset: "
										+ String.valueOf(bodyPos.offset));

								// There are three cases for the body length. A non-negative code
								// uses mapTypeCode. A negative first and second byte gives 0.
								// Otherwise the two bytes form a 7-bit-shifted value that is
								// reduced by 12 when even or by 13 when odd, then halved. For
								// example, bytes -127 and 16 give 16 + 1 × 128 = 144, which is
								// even, so (144 − 12) / 2 = 66.
								if (headerMap.get(key)[0] >= 0)
								{

									bodyPos.size = byteUtils
											.mapTypeCode(headerMap.get(key)[0]);
								}

								else if (headerMap.get(key)[1] < 0)
								{
									bodyPos.size = 0;

								}

								else
								{
									bodyPos.size = headerMap.get(key)[1];
									bodyPos.size = (short) (bodyPos.size + (headerMap
											.get(key)[0] & 127) * 128);

									if (bodyPos.size % 2 == 0)
									{
										bodyPos.size = (short) ((bodyPos.size - 12) / 2);

										logger.writeLog("body length [2]: "
												+ String.valueOf(bodyPos.size));
									}

									else
									{
										bodyPos.size = (short) ((bodyPos.size - 13) / 2);

										logger.writeLog("body length [2]: "
												+ String.valueOf(bodyPos.size));
									}

								}

							}

							// Offsets advance only for real columns whose mapped width is
							// non-negative, so a key mapped to a negative width does not shift the
							// offsets of the keys after it.
							if (!key.contentEquals("headersize")
									&& !key.contentEquals("magic")
									&& byteUtils.mapTypeCode(headerMap
											.get(key)[0]) >= 0)
								actPos = actPos
										+ byteUtils.mapTypeCode(headerMap
												.get(key)[0]);
						}

						// The byte cast keeps only the low 8 bits of hsize. The value is written
						// back into headerMap and is read below to find where the payload starts.
						headerSize[0] = (byte) hsize;
						headerMap.put("headersize", headerSize);
						logger.writeLog("headersize : "
								+ String.valueOf(headerMap.get("headersize")[0]));

						if (addressPos.offset >= 0 && addressPos.size >= 0
								&& datePos.offset >= 0 && datePos.size >= 0
								&& typePos.offset >= 0 && typePos.size >= 0
								&& bodyPos.offset >= 0 && bodyPos.size >= 0)
						{

							// The record spans from the end of the header to the end of the body.
							// For example, with headersize 7, body offset 20 and body size 66, 86
							// bytes are read starting 7 bytes past currentPos.
							byte[] record = new byte[bodyPos.offset
									+ bodyPos.size];
							dbFile.seek(currentPos
									+ headerMap.get("headersize")[0]);
							dbFile.read(record, 0, record.length);

							byte[] address = new byte[addressPos.size];

							// Each field is copied only if it fits inside the record. Any failed
							// check along this chain falls through to the single-byte step below.
							if (addressPos.offset + addressPos.size <= record.length)
							{
								System.arraycopy(record, addressPos.offset,
										address, 0, addressPos.size);

								if (smsReader.isNumeric(address))
								{
									msg.address = byteUtils
											.bytesToString(address);

									// A date of up to 8 bytes fits in a long. The bytes are read
									// big-endian and unsigned through & 0xff, so bytes 01 02 give
									// 258.
									if (datePos.size <= 8)
									{
										byte[] date = new byte[datePos.size];

										if (datePos.offset + datePos.size <= record.length)
										{

											System.arraycopy(record,
													datePos.offset, date, 0,
													datePos.size);

											// big-endian integer
											long datelong = 0;
											for (int i = 0; i < date.length; i++)
											{
												datelong = (datelong << 8)
														+ (date[i] & 0xff);
											}

											msg.date = datelong;

											if (typePos.size <= 1)
											{
												byte[] type = new byte[typePos.size];

												if (typePos.offset
														+ typePos.size <= record.length)
												{

													// When the type column's first header byte is below
													// 8, the stored byte is used. Otherwise the type
													// defaults to 1.
													if (headerMap.get("type")[0] < 8)
													{

														System.arraycopy(
																record,
																typePos.offset,
																type, 0,
																typePos.size);

														msg.type = (short) type[0];
													}

													else
														msg.type = 1;

													byte[] body = new byte[bodyPos.size];

													if (bodyPos.offset
															+ bodyPos.size <= record.length)
													{

														System.arraycopy(
																record,
																bodyPos.offset,
																body, 0,
																bodyPos.size);

														msg.body = byteUtils
																.bytesToString(body);

														// A hit is kept only if its body prefix is absent
														// from both smsList and resultList, which also drops
														// repeats of the same record later in the file.
														if (!byteUtils
																.containsBodyPrefix(
																		smsList,
																		msg.body)
																&& !byteUtils
																		.containsBodyPrefix(
																				resultList,
																				msg.body))
														{
															resultList.add(msg);
														}

														// After a parsed record, the scan jumps past its
														// header and payload instead of stepping one byte.
														currentPos = currentPos
																+ headerMap.get("headersize")[0]
																+ record.length;
														// bytesScanned changes only on a parsed record, so
														// the shown percentage moves in jumps.
														bytesScanned = currentPos;

														publishProgress(48);
														continue;

													}

												}

											}

										}

									}

								}
							}

							// A window that matched the header but failed a field check moves the
							// scan on by one byte, the same as a window that did not match.
							currentPos++;
							continue;

						}

					}

					currentPos++;
				}

			}

			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Messages from the logs database are merged with the same body-prefix dedupe as the
			// scan hits.
			if (deletedSmsList != null)
			{
				for (int r = 0; r < deletedSmsList.size(); r++)
				{
					SmsDraft msg = new SmsDraft();

					msg.address = deletedSmsList.get(r).address;
					msg.body = deletedSmsList.get(r).body;
					msg.date = deletedSmsList.get(r).date;
					msg.type = deletedSmsList.get(r).type;

					if (!byteUtils
							.containsBodyPrefix(smsList, msg.body)
							&& !byteUtils.containsBodyPrefix(resultList,
									msg.body))
					{
						resultList.add(msg);

					}
				}
			}

			// The stored deleted table is cleared and then rewritten from resultList. resultList
			// already starts with the entries loaded earlier, so those entries are written back
			// along with the new hits.
			DeletedAdapter deleted = new DeletedAdapter(activityRef.get().context);
			deleted.open();
			deleted.clearAll();
			deleted.close();

			smsReader.restoreDeletedList(resultList, activityRef.get().context);

			publishProgress(64);

			if (dbFile != null)
			{
				try
				{
					dbFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// Dropping the reference frees the provider and backup copies, which are no longer
			// needed once the dedupe is done.
			if (smsList != null)
				smsList = null;

			return null;

		}

		/**
		 * Runs on the UI thread through onPostExecute. It rebuilds resultList from
		 * loadDeletedSorted, then adds each backup record whose address prefix is not already
		 * listed, so at most one backup row per address not already listed is added.
		 */
		protected void showResults(Long result)
		{
			super.onPostExecute(result);

			resultList.clear();
			smsReader.loadDeletedSorted(resultList, activityRef.get().context);
			
			for(int r=0; r<rawRecords.size(); r++)
		    {
		    	if(!byteUtils.containsAddressPrefix(resultList,rawRecords.get(r).address))
		    	{
		    		    	SmsDraft rec= new SmsDraft();
		    	rec.address=rawRecords.get(r).address;
		    	rec.body=rawRecords.get(r).body;
		    	rec.date=rawRecords.get(r).date;
		    	rec.type=rawRecords.get(r).type;
		    	
		    	resultList.add(rec);
		    	
		    	}
		    		 	
		    }

			ContactThreadListAdapter adapter = new ContactThreadListAdapter(
					activityRef.get().context, R.layout.sms_thread_list_item, resultList);
			
			activityRef.get().listView.setAdapter(adapter);

			// An empty list shows the non-cancelable dialog, whose OK button finishes the
			// activity. A click listener is attached only when there are rows.
			if (activityRef.get().listView.getCount() == 0)
			{
				noDeletedDialog.show();
			}

			else
			{
				activityRef.get().listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{

						SmsDraft sender = (SmsDraft) activityRef.get().listView
								.getAdapter().getItem(position);
						
						// When interstitialAd.isLoaded() is true, the tap calls show() and only stores the
						// address; the listener's onAdClosed() opens it later.
						if(activityRef.get().interstitialAd.isLoaded())							
						{							
							// The address is stored right after show() and is read only when
							// onAdClosed fires.
							activityRef.get().interstitialAd.show();
							activityRef.get().pendingAddress= sender.address;														
						}
						
						else
						{
							Intent intent = new Intent(activityRef.get().context, Recover_from_new_result.class);
							intent.putExtra(activityRef.get().addressKey, sender.address);
	
							activityRef.get().startActivity(intent);
						}

					}
				});

			}
			
			// The progress dialog is dismissed on both the empty-list and the filled-list path.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}

		}

		/**
		 * Each progress code selects a dialog message: 16 for opening, 32 for reading, 48 for
		 * scanning, 64 for building the list, and 128 for the error toast. For code 48, with
		 * bytesScanned 512000 and fileLength 2048000, 100 × 512000 / 2048000 shows 25 %. The
		 * fileLength > 0 check avoids division by zero.
		 */
		protected void updateProgress(Integer... message)
		{
			super.onProgressUpdate(message);

			if (message[0] == 16)
				progressDialog.setMessage(activityRef.get().getString(R.string.PROCESS_open_DB));
			else if (message[0] == 32)
			{

				progressDialog.setMessage(activityRef.get().getString(R.string.PROCESS_reading_SMS));
			}

			else if (message[0] == 48)
			{
				if (fileLength > 0)
				{
					progressDialog.setMessage(activityRef.get()
							.getString(R.string.PROCESS_scanning_DB) + "  "
							+ String.valueOf(100 * bytesScanned / fileLength)
							+ " %");

				}

				else
					progressDialog.setMessage(activityRef.get().getString(R.string.PROCESS_scanning_DB));
			}

			else if (message[0] == 64)
				progressDialog.setMessage(activityRef.get()
						.getString(R.string.PROCESS_creating_sms_list));

			else if (message[0] == 128)
			{
				Toast.makeText(
						activityRef.get().context,
						activityRef.get()
								.getString(
										R.string.ERROR_cant_open_SMS_DB),
						Toast.LENGTH_LONG).show();
			}

		}
		
		 @Override
	      protected Long doInBackground(Void... params) {
	          return scanSms(params);
	    }

	    @Override
	    protected void onPostExecute(Long result){
	        showResults(result);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        updateProgress(values);
	    }

		/**
		 * Runs on the UI thread before doInBackground. It builds the empty-result dialog, shows a
		 * non-cancelable spinner and sets hasLogs and hasWal, which scanSms reads afterwards.
		 */
		@Override
		protected void onPreExecute()
		{
			dialogBuilder = new AlertDialog.Builder(activityRef.get().context);
			dialogBuilder.setTitle(R.string.DIALOG_title);

			dialogBuilder
					.setMessage(R.string.DIALOG_No_deleted_sms)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(
										DialogInterface dialog, int which)
								{
									activityRef.get().finish();
									dialog.cancel();

								}
							});
			noDeletedDialog = dialogBuilder.create();

			// create progress bar
			progressDialog = new ProgressDialog(activityRef.get().context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(activityRef.get().getString(R.string.PROCESS_copy_DB));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();

			File logsFile = new File(logsDbPath);
			if (logsFile.exists())
				hasLogs = true;

			File walFile = new File(mmssmsWalPath);

			if (walFile.exists())
				hasWal = true;
		}

	}
	
	

}
