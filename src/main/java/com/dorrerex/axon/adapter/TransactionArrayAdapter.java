/*
 * Turns a vector of transactions into list rows whose layout depends on the transaction type,
 * showing the display id and, for non-master transactions with a status, a status icon. Each row's
 * views are found once and kept in a Holder set as the row's tag.
 */
package com.dorrerex.axon.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.util.Vector;

public class TransactionArrayAdapter extends ArrayAdapter<Transaction> {
    private Vector<Transaction> queue;
    private Activity context;

    public TransactionArrayAdapter(Activity context, Vector<Transaction> queue) {
        super(context, R.layout.item_transaction_list, queue);
        this.context = context;
        this.queue = queue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row's transaction is read straight from the vector passed in, the same one handed to
        // the base adapter.
        Transaction trans = queue.get(position);
        View view = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            
            int layout = 0;
            // A regular transaction uses the item layout, a master the master layout and a copy
            // the copy layout. Only these three map to a layout.
            switch (trans.getType()) {
            case Transaction.REGULAR:
                layout = R.layout.item_transaction_list;
                break;
            case Transaction.MASTER:
                layout = R.layout.master_transaction_list;
                break;
            case Transaction.COPY:
                layout = R.layout.copy_transaction_list;
                break;
            }
            
            view = inflater.inflate(layout , null);
            final Holder holder = new Holder();
            holder.displayId = (TextView) view.findViewById(R.id.name);
            holder.deliverDate = (TextView) view.findViewById(R.id.lastdelivery);
            holder.ticketIcon = (ImageView) view.findViewById(R.id.ticket_image);
            view.setTag(holder);
        }

        // Holder fields are null when the inflated layout lacks that id, which is why the date and
        // icon are checked before use.
        final Holder holder = (Holder) view.getTag();
        
        // The delivery date view is hidden on every row that has one.
        if (holder.deliverDate != null) {
            holder.deliverDate.setVisibility(View.GONE);
        }
        
        // The display id goes into the view with id name in each of the three layouts.
        holder.displayId.setText(trans.getDisplayId());
        
        // a master transaction shows no status icon
        if (trans != null && holder.ticketIcon != null && trans.getType() != Transaction.MASTER && trans.getStatus() != null) {
            // Each known status maps to its own icon; any other status value shows the new-ticket
            // icon.
            switch (trans.getStatus()) {
            case NEW:
                holder.ticketIcon.setImageResource(R.drawable.new_ticket);
                break;
            case OPEN:
                holder.ticketIcon.setImageResource(R.drawable.open_ticket);
                break;
            case SUBMITTED:
                holder.ticketIcon.setImageResource(R.drawable.submitted_ticket);
                break;
            case DELIVERED:
                holder.ticketIcon.setImageResource(R.drawable.delivered_ticket);
                break;
            default:
                holder.ticketIcon.setImageResource(R.drawable.new_ticket);
                break;
            }
        }
        

        
        return view;
    }

    /**
     * Keeps the row's name, delivery date and ticket icon views under the row's tag.
     */
    static class Holder {
        TextView displayId, deliverDate;
        ImageView ticketIcon;
    }
}
