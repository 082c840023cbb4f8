/*
 * Lists SmsRecord messages as chat rows, each showing a contact name tagged with the message
 * direction, a formatted date, the body and a checkbox for undelete. getView picks a row layout
 * from the record's type, fills the text views and links the checkbox to the record's selected
 * flag. Selection state therefore lives in the records, not in the views. Count and items are read
 * straight from the list passed to the constructor, which the ArrayAdapter superclass also holds.
 */
package aldaren.sms.recovery.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import aldaren.model.ContactUtils;
import aldaren.model.SmsRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BlackSmsListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Both list fields refer to the list given to the constructor, so adding to or removing from
     * that list changes getCount and getItemAt directly.
     */
    private ArrayList<SmsRecord> itemList;
    private ArrayList<SmsRecord> items;
    private ContactUtils resolver = new ContactUtils();
    /**
     * Field initializers run after the super constructor call, so getContext() already returns the
     * constructor's context here; the locale is read once and used for every date.
     */
    Locale current = getContext().getResources().getConfiguration().locale;
    BlackSmsListAdapter(Context context, int textViewResourceId, ArrayList<SmsRecord> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        this.context = context;
        itemList = objects;
    }

    public SmsRecord getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes when items before it are added or
        // removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SmsRecord message = items.get(position);
        LayoutInflater inflater;
        // A new row is inflated on every call and convertView is never reused: type 2 gets the
        // even layout, type 1 the odd layout, and any other type also gets the even layout.
        if (message.type == 2) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.sms_even_black, parent, false);
        } else if (message.type != 1) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.sms_even_black, null);
        } else {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.sms_odd_black, parent, false);
        }
        if (message != null) {
            String contact_name = "<unknown>";
            String contact_number = "";
            String message_text = "";
            String message_date = "";
            // The number, text and date are set before the lookup, so a failing lookup keeps
            // "<unknown>" and shows the rest.
            try{
            contact_number = message.address;
            message_text = message.body;
            // The pattern gives year-month-day, then a literal " * ", then the 24-hour time, in
            // the device locale.
            message_date = new SimpleDateFormat("yyyy-MM-dd' * 'HH:mm:ss", current).format(message.date);
            // The prefix marks the direction: "-> " for type 2, "<- " for type 1 and "? " for any
            // other type, each followed by the looked-up name.
            if (message.type == 2) {
                //outbox
                contact_name = "-> " + this.resolver.lookupContactName(message.address, this.context);
            }
                else if (message.type == 1) {
                    contact_name = "<- " + this.resolver.lookupContactName(message.address, this.context);
                }
                else {contact_name = "? " + this.resolver.lookupContactName(message.address, this.context);}
            } catch (Exception ignore) {}
            TextView contactName = (TextView) convertView.findViewById(R.id.list_item_sms_name);
            if (contactName != null) {
                contactName.setText(contact_name);
            }
            TextView contactDate = (TextView) convertView.findViewById(R.id.list_item_sms_date);
            if (contactDate != null) {
                contactDate.setText(message_date);
            }
            TextView contactText = (TextView) convertView.findViewById(R.id.sms_text);
            if (contactText != null) {
                contactText.setText(message_text);
            }
            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.list_item_checked_for_undelete);
            if (checkbox != null) {
                // Only the checked state is set here; otherwise the box keeps the state the
                // freshly inflated layout gives it.
                if (message.getSelected() > 0) {
                    checkbox.setChecked(true);
                }
            }
            assert checkbox != null;
            // The listener is attached after setChecked, so restoring the stored state does not
            // call setSelected; later taps store 1 or 0 on the record.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    message.setSelected(isChecked ? 1 : 0);
                }
            });
        }
        return convertView;
    }
}
