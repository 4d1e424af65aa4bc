/*
 * Shows support tickets in a list, one row per Ticket, with its id, subject and start time. The
 * caller's list is kept by reference, not copied, so getCount and getView read whatever it holds
 * when the list view asks. Rows are recycled through a ViewHolder kept in each row's tag.
 */
package com.dalnovan.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.Ticket;

import java.util.ArrayList;

/**
 *
 * Adapter for the Ticket List
 *
 *
 */
public class TicketListAdapter extends BaseAdapter{

	public class ViewHolder {
        TextView tvTicketNo;
        TextView tvTicketSubject;
        TextView tvTicketDate;
    }

    /**
     * Static and shared by every instance; the latest constructor call sets it.
     */
    private static LayoutInflater inflater = null;
    ArrayList<Ticket> ticketArrayList;
    Context context;

    public TicketListAdapter(Activity activity,
                                  ArrayList<Ticket> listObjects) {
        context = activity;
        ticketArrayList = listObjects;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return ticketArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolderObj;

        // A new row is inflated only when the list view has no recycled row to offer; otherwise
        // the holder stored by setTag is reused and the three TextViews are not looked up again.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_ticket_list, null);

            viewHolderObj = new ViewHolder();
            viewHolderObj.tvTicketNo = (TextView) rowView
                    .findViewById(R.id.lblTicketNo);
            viewHolderObj.tvTicketSubject= (TextView) rowView
                    .findViewById(R.id.lblTicketSubject);
            viewHolderObj.tvTicketDate = (TextView) rowView
                    .findViewById(R.id.lblTicketDate);
            rowView.setTag(viewHolderObj);
        } else {
            viewHolderObj = (ViewHolder) rowView.getTag();
        }

        // Every field is set on each call, because a recycled row still shows the previous
        // ticket's text.
        viewHolderObj.tvTicketNo.setText(ticketArrayList.get(position).getTicketId());
        viewHolderObj.tvTicketSubject.setText(ticketArrayList.get(position).getTicketSubject());
        viewHolderObj.tvTicketDate.setText(ticketArrayList.get(position).getStartTime());


        return rowView;
    }

}
