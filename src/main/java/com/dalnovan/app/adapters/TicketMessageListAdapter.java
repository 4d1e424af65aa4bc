/*
 * Renders a ticket's message thread as a chat: a message goes on the right when its assigner id
 * equals the current user's id, and on the left otherwise. Right-hand rows show the user's profile
 * picture, loaded from a URL by Picasso, and the display name; left-hand rows show a bundled app
 * icon. The profile URL, user id and display name are fixed at construction and apply to every
 * row.
 */
package com.dalnovan.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.TicketMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 *
 * Adapter for the Ticket Message List
 *
 *
 */
public class TicketMessageListAdapter extends BaseAdapter{

	private Context context;
	private static LayoutInflater inflater = null;
	private ArrayList<TicketMessage> ticketMessagesArrayList = new ArrayList<TicketMessage>();
	private String profilePicURL;
	private String currentUserId;
	private String displayName;

	public TicketMessageListAdapter(Activity activity, ArrayList<TicketMessage> ticketMessagesArrayList, String profilePicURL, String currentUserId, String displayName) {
		context = activity;
		this.ticketMessagesArrayList = ticketMessagesArrayList;
		this.profilePicURL = profilePicURL;
		this.currentUserId = currentUserId;
		this.displayName = displayName;
		inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return ticketMessagesArrayList.size();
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

		// convertView is ignored and a fresh row is inflated on every call, so a row's layout
		// always matches its sender's side.
		View rowView = null;

		// Messages from the current user are shown on the right, others on the left
		if (ticketMessagesArrayList.get(position).getAssignerId().equals(currentUserId)) {
			rowView = inflater.inflate(R.layout.row_ticket_message_list_right, null);
		} else {
			rowView = inflater.inflate(R.layout.row_ticket_message_list_left, null);
		}
		// Both layouts must provide these three ids, since they are looked up whichever side was
		// chosen.
		TextView tvMessage = (TextView) rowView.findViewById(R.id.lblMessage);
		TextView tvMessageTimestamp = (TextView) rowView.findViewById(R.id.lblMessageTimestamp);
		ImageView  imgProfilePic = (ImageView) rowView.findViewById(R.id.imgProfilePic);

		tvMessage.setText(ticketMessagesArrayList.get(position).getMessage());
		tvMessageTimestamp.setText(ticketMessagesArrayList.get(position).getStartTime());

		// Repeats the side test; getAssignerId must not return null, or equals throws.
		if (ticketMessagesArrayList.get(position).getAssignerId().equals(currentUserId)) {
		    Picasso picassoObj = Picasso.with(context);
	        // An animated placeholder shows while the picture loads, and a static placeholder
	        // image replaces it if loading fails.
	        picassoObj.load(profilePicURL)
	        .placeholder(R.drawable.progress_animation)
	        .error(R.drawable.placeholder_image)
	        .noFade()
	        .into(imgProfilePic);
	        // lblDisplayName is looked up only on this side, so the left-hand layout need not
	        // contain it.
	        TextView lblDisplayName = ((TextView) rowView.findViewById(R.id.lblDisplayName));
	        lblDisplayName.setText(displayName);
		} else {
			Picasso.with(context)
	        .load(R.drawable.dalnovan_short_icon)
	        .noFade()
	        .into(imgProfilePic);
		}

        return rowView;
	}



}
