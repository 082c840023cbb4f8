package aldaren.sms.recovery.demo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import aldaren.model.BackupAdapter;
import aldaren.model.SmsMessage2;
import aldaren.model.SmsUtils;

import java.util.Vector;

/**
 * Handles SMS_RECEIVED. When this app is the default SMS app, it stores each incoming PDU in the
 * inbox, then copies every SMS into the backup store.
 */
public class SmsReceiver extends BroadcastReceiver {
    SmsUtils smsUtils = new SmsUtils();
    BackupAdapter backupAdapter;

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Intent intent2 = new Intent(context, SMSSendService.class);
            // SMSSendService stays stopped while the inbox and backup are written, and is started
            // again with the same intent at the end.
            context.stopService(intent2);
            String packageName = context.getPackageName();
            // Only the default SMS app may write incoming messages to the inbox
            if (Build.VERSION.SDK_INT >= 19 && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Object[] objArr = (Object[]) extras.get("pdus");
                    if (objArr != null) {
                        // The "pdus" entries are the parts of one message, so their bodies are
                        // joined into one inbox row.
                        SmsMessage[] smsMessageArr = new SmsMessage[objArr.length];
                        String string = extras.getString("format");
                        SmsMessage2 smsMessage2 = new SmsMessage2();
                        smsMessage2.body = "";
                        for (int i = 0; i < smsMessageArr.length; i++) {
                            // The format argument exists from API 23 only
                            smsMessageArr[i] = Build.VERSION.SDK_INT >= 23 ? SmsMessage.createFromPdu((byte[]) objArr[i], string)
                                    : SmsMessage.createFromPdu((byte[]) objArr[i]);
                            smsMessage2.address = smsMessageArr[i].getOriginatingAddress();
                            smsMessage2.body += smsMessageArr[i].getMessageBody();
                            smsMessage2.date =smsMessageArr[i].getTimestampMillis();
                            // Type 1 marks a received message; the list adapters show it with the
                            // "<- " prefix.
                            smsMessage2.type = 1;
                        }
                        if (smsMessageArr.length > 0)
                            this.smsUtils.insertIntoInbox(smsMessage2, context);
                    }
                }
            }
            // This runs whether or not the inbox insert happened, and it rereads the whole SMS
            // store on every broadcast.
            this.backupAdapter = new BackupAdapter(context);
            this.backupAdapter.open();
            SmsUtils smsUtils = this.smsUtils;
            Vector<SmsMessage2> vector = new Vector<>();
            smsUtils.readAllSms(vector, context);
            this.backupAdapter.insertMissing(vector);
            vector.clear();
            this.backupAdapter.close();
            context.startService(intent2);
        }
    }
}
