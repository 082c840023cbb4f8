/*
 * Lists the recoverable messages for one address and writes the ones the user picks back into the
 * device's SMS store. onCreate reads the "adresse" extra and merges two sources into
 * recoveryItems: entries from the deleted store get id -1, and entries from the backup keep their
 * own id. The recover button either shows an interstitial, whose close handler carries on the
 * flow, or goes straight to a dialog asking to make this app the default SMS app. On KitKat and
 * later, recoverSelected runs only once this app holds that role, either at once or after request
 * code 1 returns OK. onDestroy hands the role back to the package recorded at start.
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
import aldaren.model.ContactUtils;
import aldaren.model.DeletedAdapter;
import aldaren.model.SmsDraft;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsRecord;
import aldaren.model.SmsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class Recover_from_new_result extends AppCompatActivity {
    boolean recoverySent;
    /**
     * SMS package that was default when onCreate ran; it is set only on KitKat and later, and
     * onDestroy asks the system to give the role back to it.
     */
    String defaultSmsPackage;
    String ownPackageName;
    private InterstitialAd interstitialAd;
    SmsUtils smsUtils = new SmsUtils();
    ContactUtils duplicateChecker = new ContactUtils();
    Context appContext;
    /**
     * Working sets filled fresh by each recoverSelected call: deletedToRestore holds selected
     * deleted-store entries, and smsToRestore holds selected backup entries.
     */
    Vector<SmsDraft> deletedToRestore;
    ArrayList<SmsMessage2> smsToRestore;
    BackupAdapter smsWriter;
    DeletedAdapter deletedWriter;
    ArrayList<SmsMessage2> smsRecords;
    String address;
    ArrayList<SmsDraft> deletedRecords;
    /**
     * Merged list behind the list view; the selection flags on these items drive recoverSelected
     * and the select-all menu actions, and the sign of each id tells the two sources apart.
     */
    ArrayList<SmsRecord> recoveryItems;
    private ListView listView = null;
    private BlackSmsListAdapter adapter = null;


    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

    }

    /**
     * Inserts every selected item into the inbox, then sorts it by id into one of two lists. The
     * service is stopped for the whole write and restarted before finish(). Afterwards the deleted
     * store is rebuilt without the restored bodies, backup rows for restored ids are removed, and
     * the backup is refreshed from the device.
     */
    public void recoverSelected(Context theApp) {
        deletedToRestore = new Vector<>();
        smsToRestore = new ArrayList<>();
        // The same intent is used to stop the service here and to start it again at the end, so
        // both calls target one service class.
        final Intent intent = new Intent(appContext, SMSSendService.class);
        appContext.stopService(intent);
        for (int i = 0; i < recoveryItems.size(); i++) {
            // Any flag above 0 counts as selected; select-all sets 1 and unselect-all sets 0.
            if (recoveryItems.get(i).getSelected() > 0) {
                smsUtils.insertIntoInbox(recoveryItems.get(i), Recover_from_new_result.this);
                recoverySent = true;
                // The two branches cover every id, so each selected item lands in exactly one
                // list. For example, an item built in onCreate with id -1 goes to
                // deletedToRestore, and one with id 42 goes to smsToRestore.
                if (recoveryItems.get(i).id >= 0) {
                    SmsMessage2 textMessage = new SmsMessage2();
                    textMessage.id = recoveryItems.get(i).id;
                    textMessage.address = recoveryItems.get(i).address;
                    textMessage.body = recoveryItems.get(i).body;
                    textMessage.date = recoveryItems.get(i).date;
                    textMessage.type = recoveryItems.get(i).type;
                    textMessage.threadId = recoveryItems.get(i).threadId;
                    smsToRestore.add(textMessage);
                } else if (recoveryItems.get(i).id < 0) {
                    SmsDraft deletedRecord = new SmsDraft();
                    deletedRecord.address = recoveryItems.get(i).address;
                    deletedRecord.body = recoveryItems.get(i).body;
                    deletedRecord.date = recoveryItems.get(i).date;
                    deletedRecord.type = recoveryItems.get(i).type;
                    deletedToRestore.add(deletedRecord);
                }
            }
        }

        // The deleted store is read into deletedSms before its database is deleted, so deletedSms
        // still holds the entries that restoreDeletedVector writes back below.
        deletedWriter = new DeletedAdapter(theApp);
        deletedWriter.open();
        Vector<SmsDraft> deletedSms = new Vector<>();
        smsUtils.loadDeletedVector(deletedSms, this);
        deletedWriter.close();
        deletedWriter.deleteDatabase(theApp);
        Vector<SmsDraft> toRestore = new Vector<>();
        for (int i = 0; i < deletedSms.size(); i++) {
            // An entry is kept unless containsBodyPrefix matches its body against the
            // just-restored drafts, so deleted-store messages that were recovered drop out of the
            // rebuilt store.
            if (!duplicateChecker.containsBodyPrefix(deletedToRestore, deletedSms.get(i).body)) {
                toRestore.add(deletedSms.get(i));
            }
        }
        smsUtils.restoreDeletedVector(toRestore, theApp);
        smsWriter = new BackupAdapter(this);
        smsWriter.open();
        // Each restored backup message is removed from the backup by the original id that onCreate
        // copied from the backup record.
        for (int i = 0; i < smsToRestore.size(); i++) {
            smsWriter.deleteByOriginalId(smsToRestore.get(i).id);
        }
        // Runs after the inbox inserts and the deletions by id, while smsWriter is still open.
        saveMessagesToDatabase();
        smsWriter.close();
        appContext.startService(intent);
        toRestore.clear();
        smsToRestore.clear();
        smsToRestore = null;
        // Closing the activity leads to onDestroy, which offers the default SMS role back to the
        // earlier package.
        finish();
    }

    /**
     * Reads every message now on the device and hands the whole set to insertMissing. Its own
     * adapter is opened and closed here, beside smsWriter.
     */
    public void saveMessagesToDatabase() {
        Context theApp = getApplicationContext();
        BackupAdapter smsWriter = new BackupAdapter(theApp);
        smsWriter.open();
        Vector<SmsMessage2> allSms = new Vector<>();
        smsUtils.readAllSms(allSms, theApp);
        smsWriter.insertMissing(allSms);
        allSms.clear();
        smsWriter.close();
    }

    /**
     * Opens the store details page of the contacts recovery app through a market: URI handled by
     * whatever app claims that scheme.
     */
    public void openContactsRecoveryApp() {
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + "aldaren.contacts.recovery")
        ));
    }

    /**
     * Same as openContactsRecoveryApp, but for the image recovery app's store page.
     */
    public void openImageRecoveryApp() {
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + "easy.image.recovery")
        ));
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the change-default request sent from the dialogs. recoverSelected runs
        // only when the result is OK and the default SMS package now equals this app's package; a
        // refused request leaves the selection as it was.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final String newDefaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
                if (newDefaultSmsPackage.equals(ownPackageName)) {
                    recoverSelected(this);
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_from_new_result);
        appContext = getApplicationContext();
        // Below KitKat there is no default SMS role, so defaultSmsPackage stays null there;
        // onDestroy reads it only under the same version check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        }
        ownPackageName = getPackageName();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar14);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        Bundle extras = getIntent().getExtras();
        // Without extras, or without the "adresse" string, the activity closes before any ad, list
        // or button is set up.
        if (extras == null) {
            finish();
            return;
        }
        address = extras.getString("adresse");
        if (address == null) {
            Toast.makeText(appContext, "Ups :-/ somthing went wrong. No adresses Found..",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // preload interstitial ads
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadAd();

        // Make a interstitial ad listener
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();


                // Before KitKat the app can write SMS without being default, so recovery starts at
                // once with no dialog.
                if (android.os.Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.KITKAT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            Recover_from_new_result.this);
                    builder.setTitle(R.string.SMS_Dialog_title);
                    builder.setMessage(R.string.SMS_Dialog_msg)
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        @SuppressLint("NewApi")
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            // If this app is not the default, the system is asked
                                            // to switch and the answer comes back in
                                            // onActivityResult with code 1; if it already is,
                                            // recovery starts at once.
                                            final String myPackageName = getPackageName();
                                            if (!myPackageName
                                                    .equals(Telephony.Sms.getDefaultSmsPackage(Recover_from_new_result.this))) {
                                                // Request user to set as default for now
                                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                                                startActivityForResult(intent, 1);
                                            } else {
                                                recoverSelected(Recover_from_new_result.this);
                                            }
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // Cancelling only closes the dialog; nothing is
                                            // recovered and the item flags keep their values.
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                } else {

                    recoverSelected(Recover_from_new_result.this);

                }

            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);

        // Both loaders filter by the address from the extras; deleted-store entries are added to
        // recoveryItems first and backup entries after them.
        deletedRecords = new ArrayList<>();
        smsUtils.loadDeletedByAddress(deletedRecords, address, appContext);
        smsRecords = new ArrayList<>();
        smsUtils.loadDeletedBackupsByAddress(smsRecords, address, appContext);
        recoveryItems = new ArrayList<>();
        for (int i = 0; i < deletedRecords.size(); i++) {
            SmsRecord item = new SmsRecord();
            // The id of -1 marks the entry as coming from the deleted store, so recoverSelected
            // sends it back there. The deleted record carries no thread id, so every such entry
            // gets 1.
            item.id = -1;
            item.address = deletedRecords.get(i).address;
            item.body = deletedRecords.get(i).body;
            item.date = deletedRecords.get(i).date;
            item.type = deletedRecords.get(i).type;
            item.threadId = 1;
            recoveryItems.add(item);
        }

        for (int i = 0; i < smsRecords.size(); i++) {
            SmsRecord item = new SmsRecord();
            // Backup entries keep their original id and thread id; recoverSelected later uses the
            // id to delete the matching backup row.
            item.id = smsRecords.get(i).id;
            item.address = smsRecords.get(i).address;
            item.body = smsRecords.get(i).body;
            item.date = smsRecords.get(i).date;
            item.type = smsRecords.get(i).type;
            item.threadId = smsRecords.get(i).threadId;
            recoveryItems.add(item);

        }


        // The adapter holds the same list object, so flag changes made by the menu actions show
        // after notifyDataSetChanged.
        adapter = new BlackSmsListAdapter(appContext, R.layout.sms_even, recoveryItems);
        listView.setAdapter(adapter);

        Button recover_button = (Button) findViewById(R.id.recovery_button);
        recover_button.setOnClickListener(new View.OnClickListener() {

            /**
             * checks if a interstitial is loaded
             * if not than give hint to set app as default sms app
             * recover Call recoverSelected()
             */
            @Override
            @SuppressLint("NewApi")
            public void onClick(final View v) {
                Log.i("SMSREC_TAG", "onAdClosed: ");

                // When isLoaded() is true, show() is called and the recovery flow continues from the
                // listener's onAdClosed(), which runs the same dialog. Otherwise the dialog is shown
                // directly.
                if (interstitialAd.isLoaded()) {

                    interstitialAd.show();

                } else {
                    // Mirrors the branch in the ad listener's onAdClosed: a dialog on KitKat and
                    // later, and direct recovery before it.
                    if (android.os.Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.KITKAT) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                Recover_from_new_result.this);
                        builder.setTitle(R.string.SMS_Dialog_title);
                        builder.setMessage(R.string.SMS_Dialog_msg)
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int id) {
                                                final String myPackageName =
                                                        getPackageName();
                                                // Same check as in onAdClosed: ask for the default
                                                // role with request code 1, or recover at once if
                                                // this app already has it.
                                                if (!myPackageName
                                                        .equals(Telephony.Sms.getDefaultSmsPackage(
                                                                Recover_from_new_result.this))) {
                                                    // Request user to set as
                                                    // default for now
                                                    Intent intent = new Intent(
                                                            Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                                    intent.putExtra(
                                                            Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                                            myPackageName);
                                                    startActivityForResult(
                                                            intent, 1);
                                                } else {
                                                    recoverSelected(
                                                            Recover_from_new_result.this);
                                                }
                                            }
                                        })
                                .setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {
                        recoverSelected(Recover_from_new_result.this);
                    }
                }

            }
        });

        // Item clicks only mark the list view itself as selected; the per-item flags that
        // recoverSelected reads are not changed here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                listView.setSelected(true);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.native_deleted_list_by_date, menu);
        return true;
    }

    /**
     * On KitKat and later, if this app still holds the SMS role when the activity is destroyed,
     * the system is asked to give it back to the package saved in onCreate. This check runs on
     * every destroy, including the one after recoverSelected finishes.
     */
    @Override
    protected void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String myPackageName = getPackageName();
            String smsPackageName = Telephony.Sms.getDefaultSmsPackage(appContext);
            if (myPackageName.equals(smsPackageName)) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
                startActivity(intent);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Select-all and unselect-all set the flag on every item to 1 or 0; the redraw is needed
        // because the adapter reads the flags from the shared list.
        if (item.getItemId() == R.id.action_select_all) {
            for (int i = 0; i < recoveryItems.size(); i++) {
                recoveryItems.get(i).setSelected(1);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.action_unselect_all) {
            for (int i = 0; i < recoveryItems.size(); i++) {
                recoveryItems.get(i).setSelected(0);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.contact_rec) {
            openContactsRecoveryApp();
            return true;
        } else if (item.getItemId() == R.id.img_rec) {
            openImageRecoveryApp();
            return true;
        } else if (item.getItemId() == R.id.about) {
            Calendar c = Calendar.getInstance();
            Toast.makeText(this, getString(R.string.app_title) + " \n " + getString(R.string.copyright) + " " + c.get(Calendar.YEAR) + "\n Example Apps", Toast.LENGTH_LONG).show();

            return true;
        }
        // Menu ids not handled above go to the default AppCompatActivity handling.
        return super.onOptionsItemSelected(item);
    }

}
