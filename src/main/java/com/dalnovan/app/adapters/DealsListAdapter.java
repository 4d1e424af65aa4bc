package com.dalnovan.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.MyDalaDeals;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Adapter mixing section-header rows and deal rows; a deal row uses the list or the grid layout
 * depending on its isListView flag.
 */
public class DealsListAdapter extends BaseAdapter {

    //inflater for listview layout
    private static LayoutInflater inflater = null;

    //holds the offer details
    private ArrayList<MyDalaDeals> myDalaDealsArrayList = null;

    Context context;

    private int totalCount = 0;

    public DealsListAdapter(Context activity, ArrayList<MyDalaDeals> myDalaDealsArrayList, int totalCount) {

        context = activity;
        this.myDalaDealsArrayList = myDalaDealsArrayList;
        this.totalCount = totalCount;
        // The inflater is static, so every new adapter replaces the one all instances share.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {//get count of arraylist

        return myDalaDealsArrayList.size();
    }

    @Override
    public Object getItem(int position) {//get position
        return position;
    }

    @Override
    public long getItemId(int position) {//get id of position
        return position;
    }

    @Override
    public int getViewTypeCount() {//header, list row and grid row
        return 3;
    }

    @Override
    public int getItemViewType(int position) {//keeps recycled views within their own layout
        MyDalaDeals myDalaDeals = myDalaDealsArrayList.get(position);
        if (myDalaDeals.isSectionHeader()) {
            return 0;
        }
        return myDalaDeals.isListView() ? 1 : 2;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        MyDalaDeals myDalaDeals = myDalaDealsArrayList.get(position);

        // A deal marked for refresh gets a freshly inflated row even when a view could be reused,
        // and the view types keep a header row from reusing a deal row's holder.
        if (convertView == null || myDalaDeals.isRefreshRequired()) {//load again if view is null or view needs to be reloaded

            holder = new ViewHolder();

            if (myDalaDeals.isSectionHeader()) {//load separator layout if the object is section header

                convertView = inflater.inflate(R.layout.list_seperator, null);//inflate the layout

                holder.lblDealHeader = (TextView) convertView.findViewById(R.id.textSeparator);
            } else {

                //inflate the appropriate layout based on view type
                convertView = inflater.inflate(myDalaDeals.isListView() ? R.layout.deals_list_row :
                        R.layout.deals_list_grid_row, null);

                holder.imgDealLogo = (ImageView) convertView.findViewById(R.id.imgDealLogo);
                holder.lblDealHeader = (TextView) convertView.findViewById(R.id.lblDealHeader);
                holder.lblProductName = (TextView) convertView.findViewById(R.id.lblProductName);
                holder.lblDealPrice = (TextView) convertView.findViewById(R.id.lblDealPrice);
                holder.lblDealAddress = (TextView) convertView.findViewById(R.id.lblDealAddress);
            }

            // The holder rides on the view's tag so a reused view skips the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (myDalaDeals != null) {

            if (myDalaDeals.isSectionHeader()) {// for section header, only the separator text exists
                holder.lblDealHeader.setText(myDalaDeals.getDescription());
            } else {

                holder.lblDealHeader.setText(myDalaDeals.getDescription());
                holder.lblProductName.setText(myDalaDeals.getTitle());
                // The amount is turned into a string before formatting, so the resource pattern
                // must take a string argument.
                holder.lblDealPrice.setText(String.format(context.getString(
                        R.string.str_rs_amount), String.valueOf(myDalaDeals.getAmount())));
                holder.lblDealAddress.setText(myDalaDeals.getLocation() + ", " +
                        myDalaDeals.getCityName());
                Picasso picassoObj = Picasso.with(context);
                try {

                    // A missing "image1" key throws JSONException, and the catch then loads the
                    // placeholder drawable.
                    picassoObj.load(myDalaDeals.getImage().getString("image1"))
                            .placeholder(R.drawable.ic_deals_placeholder)
                            .error(R.drawable.ic_deals_placeholder)
                            .into(holder.imgDealLogo);
                } catch (JSONException e) {
                    picassoObj.load(R.drawable.ic_deals_placeholder).into(holder.imgDealLogo);
                }

            }

        }

        return convertView;
    }

    public class ViewHolder {

        ImageView imgDealLogo;
        TextView lblDealHeader, lblProductName, lblDealPrice, lblDealAddress;

    }

}
