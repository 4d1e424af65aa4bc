/*
 * Shows a list of locations in which some entries are section separators and the rest are tappable
 * location rows. An entry whose latitude is "n/a" is a separator, and getViewTypeCount with
 * getItemViewType tell the ListView so, which keeps each kind of row recycled only among its own
 * kind. Data rows show the address, a distance, a colored distance marker and a background tint
 * for the location status. Tapping a data row is handled by the listener set in getView.
 */
package com.dalnovan.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.view.GetDirectionActivity;

import java.util.ArrayList;

public class LocationListAdapter extends BaseAdapter {

    /**
     * Values returned by getItemViewType; the ListView needs them to lie between 0 and
     * getViewTypeCount() - 1.
     */
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_DATA = 1;

    private Context context;

    /**
     * Static, so each new adapter's constructor replaces the inflater that every instance of this
     * class uses.
     */
    private static LayoutInflater inflater = null;

    /**
     * Separators and locations share this list, so a position here is the same as a position in
     * the ListView.
     */
    private ArrayList<Locations> locationsArrayList = null;

    public LocationListAdapter(Context context, ArrayList<Locations> locationsArrayList) {

        this.context = context;
        this.locationsArrayList = locationsArrayList;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return locationsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the Locations object; the click handler passes
        // getItemId's value, also the position, to performItemClick.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds of row, matching the two constants above.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // The latitude field doubles as the separator flag: an entry with latitude "N/A" or "n/a"
        // (case is ignored) is type 0, a real coordinate string gives type 1. A null latitude
        // throws NullPointerException here.
        return locationsArrayList.get(position).getLatitude().equalsIgnoreCase("n/a") ?
                ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_DATA;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Computed once, then used both to choose the layout and to decide which fields to bind.
        int type = getItemViewType(position);

        // Because of the view types, a recycled convertView always has the layout of this
        // position's type, so its tagged holder has the fields this type needs.
        if (convertView == null) {

            // Type 0 is ITEM_VIEW_TYPE_SEPARATOR.
            convertView = inflater.inflate(type == 0 ? R.layout.list_seperator :
                    R.layout.location_list, null);

            holder = new ViewHolder();

            if (type == ITEM_VIEW_TYPE_DATA) {

                holder.layLocationRowContainer = (RelativeLayout) convertView.findViewById(R.id.layLocationRowContainer);
                holder.txtLocation = (TextView) convertView.findViewById(R.id.txtLocation);
                holder.lblLocationHeader = (TextView) convertView.findViewById(R.id.lblLocationHeader);
                holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
                holder.lblDistanceUnit = (TextView) convertView.findViewById(R.id.lblDistanceUnit);
                holder.locationDistanceIndicator = convertView.findViewById(R.id.locationDistanceIndicator);
            } else {

                // Separators reuse txtLocation for their single TextView; the other holder fields
                // stay null for this type.
                holder.txtLocation = (TextView) convertView.findViewById(R.id.textSeparator);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (type == ITEM_VIEW_TYPE_DATA) {

            holder.lblLocationHeader.setText(locationsArrayList.get(position).getAddress_one());
            holder.txtLocation.setText(locationsArrayList.get(position).getAddress_two() + " " +
                    locationsArrayList.get(position).getLandmark() + " " +
                    locationsArrayList.get(position).getPincode());

            holder.txtDistance.setText(String.valueOf(locationsArrayList.get(position).getDistance()));

            // A distance of -1 means no distance is shown: the number and its unit are hidden. The
            // else branch makes them visible again, because a recycled row may have hidden them.
            if(locationsArrayList.get(position).getDistance() == -1) {

                holder.txtDistance.setVisibility(View.GONE);
                holder.lblDistanceUnit.setVisibility(View.GONE);
            } else {

                holder.txtDistance.setVisibility(View.VISIBLE);
                holder.lblDistanceUnit.setVisibility(View.VISIBLE);
            }

            // The background must be a GradientDrawable or this cast throws; mutate() gives the
            // row its own drawable state, so setting its color does not recolor other rows sharing
            // the same resource.
            GradientDrawable bgShape = (GradientDrawable) holder.locationDistanceIndicator.getBackground().mutate();

            // Codes 1 to 4 pick cyan, purple, yellow and red; any other code, such as 0 or 5,
            // falls back to blue.
            switch (locationsArrayList.get(position).getDistanceIndicatorCode()) {

                case 1:

                    bgShape.setColor(ContextCompat.getColor(context, R.color.app_cyan));
                    break;

                case 2:

                    bgShape.setColor(ContextCompat.getColor(context, R.color.app_purple));
                    break;

                case 3:

                    bgShape.setColor(ContextCompat.getColor(context, R.color.app_yellow));
                    break;

                case 4:

                    bgShape.setColor(ContextCompat.getColor(context, R.color.app_red));
                    break;

                default:

                    bgShape.setColor(ContextCompat.getColor(context, R.color.app_blue));
                    break;
            }

            // Only a status string of exactly "0" tints the row with translucent red; any other
            // value gives white. Both branches set a color, so a recycled row never keeps the
            // previous tint.
            if (locationsArrayList.get(position).getLocationStatus().equalsIgnoreCase("0")) {

                holder.layLocationRowContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.app_red_alpha));
            } else {

                holder.layLocationRowContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

            // Only data rows get this listener. A list with its own item click listener (the
            // tag-location picker) gets the tap; otherwise the row's address, coordinates and ids
            // go on to GetDirectionActivity.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // parent must be an AdapterView for this cast; performItemClick returns true
                    // only when the list has an item click listener, which it calls with this
                    // row's view, position and id.
                    if (((AdapterView<?>) parent).performItemClick(v, position, getItemId(position))) {
                        return;
                    }

                    Intent getDirActIntent = new Intent(context, GetDirectionActivity.class);

                    getDirActIntent.putExtra("locationHeader",
                            locationsArrayList.get(position).getAddress_one());
                    // Joins the same three fields, in the same order and with the same single
                    // spaces, as the row's displayed location text.
                    getDirActIntent.putExtra("locationAddress",
                            locationsArrayList.get(position).getAddress_two() + " " +
                                    locationsArrayList.get(position).getLandmark() + " " +
                                    locationsArrayList.get(position).getPincode());
                    getDirActIntent.putExtra("distance",
                            locationsArrayList.get(position).getDistance());
                    getDirActIntent.putExtra("latitude",
                            locationsArrayList.get(position).getLatitude());
                    getDirActIntent.putExtra("longitude",
                            locationsArrayList.get(position).getLongitude());
                    getDirActIntent.putExtra("availabilityId",
                            locationsArrayList.get(position).getAvailability_id());
                    getDirActIntent.putExtra("productId",
                            locationsArrayList.get(position).getProduct_id());
                    getDirActIntent.putExtra("locationStatus",
                            locationsArrayList.get(position).getLocationStatus());

                    context.startActivity(getDirActIntent);
                }
            });

        } else {
            // Separator rows show only the first address line, in their single TextView.
            holder.txtLocation.setText(locationsArrayList.get(position).getAddress_one());
        }

        return convertView;
    }

    /**
     * Child views of one inflated row, kept as the row's tag; for separators only txtLocation is
     * filled.
     */
    public class ViewHolder {

        TextView txtLocation, lblLocationHeader, txtDistance, lblDistanceUnit;
        RelativeLayout layLocationRowContainer;
        View locationDistanceIndicator;
    }
}
