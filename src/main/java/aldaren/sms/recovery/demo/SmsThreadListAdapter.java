/*
 * Shows SmsMessage2 entries as a thread list of contact name and phone number, with rows
 * alternating between two layouts. The two view types declared by getItemViewType and
 * getViewTypeCount make the list pass back only recycled rows of the same kind. This lets getView
 * inflate a new row only when convertView is null and otherwise just refill it.
 */
package aldaren.sms.recovery.demo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import aldaren.model.ContactUtils;
import aldaren.model.SmsMessage2;

import java.util.ArrayList;

public class SmsThreadListAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<SmsMessage2> itemList;
    private ArrayList<SmsMessage2> items;
    private ContactUtils contactResolver = new ContactUtils();

    @Override
    public int getItemViewType(int position) {
        // Position parity picks the type: position 4 gives 0 and the even layout, position 7 gives
        // 1 and the odd layout.
        return position % 2;
    }

    @Override
    public int getViewTypeCount() {
        // This has to match the range of getItemViewType, which returns only 0 or 1.
        return 2;
    }

    SmsThreadListAdapter(Context context, int textViewResourceId, ArrayList<SmsMessage2> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.context = context;
        this.itemList = objects;

    }

    public SmsMessage2 getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        int layoutId;
        // Reusing convertView is safe here because the list only recycles a row into a position of
        // the same view type.
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                layoutId = R.layout.sms_thread_list_item_even;
            } else {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                layoutId = R.layout.sms_thread_list_item_odd;
            }
            convertView = inflater.inflate(layoutId, parent, false);
        }


        SmsMessage2 sms = items.get(position);
        if (sms != null) {
            String contact_name = "";
            String contact_number = "";

            TextView contactName = (TextView) convertView.findViewById(R.id.thread_list_item_contact_name);
            if (contactName != null) {
                // If the lookup throws, the name stays empty and the number is still shown.
                try{
                // The number is captured only when the name view exists, so a layout without that
                // view also leaves the number field empty.
                contact_number = sms.address;
                contact_name = this.contactResolver.lookupContactName(sms.address, this.context);
                } catch (Exception ignore) {}
                contactName.setText(contact_name);
            }
            TextView contactNumber = (TextView) convertView.findViewById(R.id.thread_list_item_number);
            if (contactNumber != null) {
                contactNumber.setText(contact_number);
            }
        }
        return convertView;
    }
}
