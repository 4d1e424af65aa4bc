/*
 * Renders notifications grouped under section headers, choosing a separator or a notification row
 * for each entry. A notification row gets an icon colored from the entry's color code, a header
 * string picked by notification type, the content text and an age label worked out from the
 * generated timestamp. Every call inflates a fresh view, so convertView is never reused, and each
 * position needs no view-type bookkeeping.
 */
package com.dalnovan.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.Notification;
import com.dalnovan.app.model.NotificationHeaderItem;
import com.dalnovan.app.model.NotificationItem;
import com.dalnovan.app.util.Constants;

import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter {

    //inflater for listview layout
    private static LayoutInflater inflater = null;

    //holds the notification items and section headers
    private ArrayList<NotificationItem> notificationArrayList = null;

    /**
     * Used to read colors and strings for each row.
     */
    Context context;

    /**
     * Keeps the caller's list object; headers and notifications share it, so a position here is
     * the same as a position in the ListView.
     */
    public NotificationListAdapter(Activity notificationActivity, ArrayList<NotificationItem> notificationArrayList) {

        context = notificationActivity;
        this.notificationArrayList = notificationArrayList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {//get count of arraylist

        return notificationArrayList.size();
    }

    @Override
    public Object getItem(int position) {//get position
        return position;
    }

    @Override
    public long getItemId(int position) {//get id of position
        return position;
    }


    /**
     * On both branches convertView is replaced by a new inflation, so no row ever shows another
     * entry's values; a null entry returns convertView as it was passed in, which may be null.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        /*
         * Fetch the notification item for the current position.
         */

        NotificationItem notificationItem = notificationArrayList.get(position);

        if (notificationItem != null) {//view is row item

            // isSection decides the casts below: section entries must be NotificationHeaderItem
            // and the rest Notification, or the cast throws ClassCastException.
            if (notificationItem.isSection()) {// separator layout if is header row item

                convertView = inflater.inflate(R.layout.list_seperator, null);

                NotificationHeaderItem notificationHeaderItem = (NotificationHeaderItem) notificationItem;

                TextView lblHeader = (TextView) convertView.findViewById(R.id.textSeparator);

                lblHeader.setText(notificationHeaderItem.getTitle());

            } else {

                // is row item

                convertView = inflater.inflate(R.layout.notification_list_row, null);

                // The icon is a plain View; only its background is colored.
                View imgNotificationIcon = null; //Image object on which the notification color is applied
                TextView lblHeader = null, lblContent = null, lblDaysCounter = null;
                Notification notification;

                imgNotificationIcon = convertView.findViewById(R.id.imgNotificationIcon);
                lblHeader = (TextView) convertView.findViewById(R.id.lblHeader);
                lblContent = (TextView) convertView.findViewById(R.id.lblContent);
                lblDaysCounter = (TextView) convertView.findViewById(R.id.lblDaysCounter);

                notification = (Notification) notificationItem;

                // mutate() gives this row's icon its own drawable state, so coloring it leaves
                // other rows using the same background alone.
                GradientDrawable bgShape = (GradientDrawable) imgNotificationIcon.getBackground().mutate();

                // set color on notification icon based on the color code

                switch (notification.getColorCode()) {

                    // Cyan, purple, yellow and red each have a Constants code; any other code
                    // gives blue.
                    case Constants.COLOR_CODE_CYAN:

                        bgShape.setColor(ContextCompat.getColor(context, R.color.app_cyan));
                        break;

                    case Constants.COLOR_CODE_PURPLE:

                        bgShape.setColor(ContextCompat.getColor(context, R.color.app_purple));
                        break;

                    case Constants.COLOR_CODE_YELLOW:

                        bgShape.setColor(ContextCompat.getColor(context, R.color.app_yellow));
                        break;

                    case Constants.COLOR_CODE_RED:

                        bgShape.setColor(ContextCompat.getColor(context, R.color.app_red));
                        break;

                    default:

                        bgShape.setColor(ContextCompat.getColor(context, R.color.app_blue));
                        break;
                }

                // Only SERVICE and LOCATION, case ignored, set a header; any other type keeps
                // whatever text the freshly inflated layout has. A null type throws
                // NullPointerException.
                if (notification.getNotificationType().equalsIgnoreCase("SERVICE")) {
                    lblHeader.setText(R.string.str_service_expiry);

                } else if (notification.getNotificationType().equalsIgnoreCase("LOCATION")) {

                    lblHeader.setText(R.string.str_notification_title_part1);
                }

                lblContent.setText(notification.getContentText());

                // The timestamp string must be a base-10 count of milliseconds on the same clock
                // as System.currentTimeMillis; anything else makes Long.parseLong throw
                // NumberFormatException.
                long generatedTimeInMillis = Long.parseLong(notification.getGeneratedTimestamp());
                long currentTimeInMillis = System.currentTimeMillis();

                // Age in whole days, truncated: e.g. 90,000,000 ms is 90,000 s, 1,500 min and 25
                // h, and 25 / 24 gives 1, shown as "1 Day ago"; 47 hours also gives 1. The int
                // cast applies to the hour count, before the division by 24.
                int days = (int) ((currentTimeInMillis - generatedTimeInMillis) / 1000 / 60 / 60) / 24;

                days = days < 0 ? 0 : days;//a timestamp in the future counts as today

                //Display the counter based on the number of days
                String daysCounterStr = days == 0 ? "Today" : days == 1 ? "1 Day ago"
                            : days + " Days ago";
                lblDaysCounter.setText(daysCounterStr);
            }
        }

        return convertView;
    }
}
