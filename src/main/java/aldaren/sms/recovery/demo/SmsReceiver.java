/*
 * Reacts to an incoming SMS broadcast by stopping SMSSendService and writing the message into the
 * system inbox when this app is the default SMS app. It then copies every SMS read from the device
 * into the backup store and starts the service again. One SmsUtils field does both the inbox
 * insert and the full read. BackupAdapter is opened before insertMissing and closed afterwards.
 */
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

public class SmsReceiver extends BroadcastReceiver {
    SmsUtils smsUtils = new SmsUtils();
    BackupAdapter backupAdapter;

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, including a null one.
        if (intent.getAction() != null && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Intent serviceIntent = new Intent(context, SMSSendService.class);
            context.stopService(serviceIntent);
            String packageName = context.getPackageName();
            // Only the default SMS app may write incoming messages to the inbox
            if (Build.VERSION.SDK_INT >= 19 && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Object[] pdus = (Object[]) extras.get("pdus");
                    if (pdus != null) {
                        // The "pdus" entries are the parts of one message, so their bodies are
                        // joined into one inbox row.
                        SmsMessage[] parts = new SmsMessage[pdus.length];
                        String format = extras.getString("format");
                        SmsMessage2 message = new SmsMessage2();
                        message.body = "";
                        // Address, date and type are overwritten on each pass, so the last part's
                        // values win; for three parts, the body is parts one, two and three joined
                        // in order.
                        for (int i = 0; i < parts.length; i++) {
                            // The format argument exists from API 23 only
                            parts[i] = Build.VERSION.SDK_INT >= 23 ? SmsMessage.createFromPdu((byte[]) pdus[i], format)
                                    : SmsMessage.createFromPdu((byte[]) pdus[i]);
                            message.address = parts[i].getOriginatingAddress();
                            message.body += parts[i].getMessageBody();
                            message.date =parts[i].getTimestampMillis();
                            message.type = 1;
                        }
                        // An empty pdus array yields no parts, so nothing is inserted.
                        if (parts.length > 0)
                            this.smsUtils.insertIntoInbox(message, context);
                    }
                }
            }
            // This backup step runs whether or not the inbox insert happened: all SMS are read
            // into a vector and handed to insertMissing.
            this.backupAdapter = new BackupAdapter(context);
            this.backupAdapter.open();
            Vector<SmsMessage2> messages = new Vector<>();
            this.smsUtils.readAllSms(messages, context);
            this.backupAdapter.insertMissing(messages);
            messages.clear();
            this.backupAdapter.close();
            // The same intent that stopped the service is reused to start it again after the
            // backup store is closed.
            context.startService(serviceIntent);
        }
    }
}
