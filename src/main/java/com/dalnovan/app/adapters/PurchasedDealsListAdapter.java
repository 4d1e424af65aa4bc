package com.dalnovan.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.PurchasedMyDalaDeals;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 
 * Adapter for the purchased deals list, with category section headers.
 * 
 * 
 */
public class PurchasedDealsListAdapter extends BaseAdapter {

    /**
     * The inflater is static, so every constructor call replaces it for all instances, and it
     * keeps a reference to the last context it was built from.
     */
    private static LayoutInflater inflater = null;
    
    /**
     * The list is shared with the caller rather than copied, so callers must call
     * notifyDataSetChanged after changing it.
     */
    private ArrayList<PurchasedMyDalaDeals> myDalaDealsArrayList = null;
    Context context;

    /**
     * 
     * ViewHolder for the purchased deal row or section header
     * 
     */
    public class ViewHolder {
    	ImageView imgDealLogo;
        TextView lblProductName;
        TextView lblProductAmount;
        TextView lblPurchaseDate;
    }

    /**
     * 
     * 
     * Sets the purchased deals list used by this adapter
     * 
     * @param activity
     * @param myDalaDealsArrayList
     * 
     */
    public PurchasedDealsListAdapter(Context activity, ArrayList<PurchasedMyDalaDeals> myDalaDealsArrayList) {
        context = activity;
        this.myDalaDealsArrayList = myDalaDealsArrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 
     * Call this method to get the total size of the List Objects
     * 
     * 
     */
    public int getCount() {
        return myDalaDealsArrayList.size();
    }

    /**
     * Not using this method in this Adapter
     * 
     * Will return the list position
     * 
     */
    public Object getItem(int position) {
        // This returns the position, not the deal, so callers get an Integer back from getItem.
        return position;
    }

    /**
     * Gets the long integer value of the item in position given
     * 
     * Will return the list position
     * 
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Section headers and deal rows use different layouts, so they are
     * recycled separately.
     */
    @Override
    public int getViewTypeCount() {
        // This must match the range of getItemViewType, which returns 0 for a deal row and 1 for a
        // section header.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry counts as a deal row here, but getView would throw on that same null before
        // it reaches its own null check.
        PurchasedMyDalaDeals myDalaDeals = myDalaDealsArrayList.get(position);
        return (myDalaDeals != null && myDalaDeals.isSectionHeader()) ? 1 : 0;
    }

    /**
     * 
     * Builds either a section header or a purchased deal row
     * 
     * 
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewObj = convertView;
        ViewHolder viewHolderObj;
        PurchasedMyDalaDeals myDalaDeals = myDalaDealsArrayList.get(position);

        if (viewObj == null) {

        	// Reusing convertView is safe only because getViewTypeCount and getItemViewType keep
        	// headers and rows in separate recycle pools. Without them, a header view could come
        	// back for a deal row.
        	viewObj = inflater.inflate(myDalaDeals.isSectionHeader() ? R.layout.list_seperator:R.layout.purchased_deals_list_row, null);

            viewHolderObj = new ViewHolder();
            if(myDalaDeals.isSectionHeader()) {
            	// A header fills only lblProductName, so its holder leaves the image, amount and
            	// date fields null.
            	viewHolderObj.lblProductName = (TextView) viewObj
                        .findViewById(R.id.textSeparator);
            } else {
	            viewHolderObj.imgDealLogo = (ImageView) viewObj
	                    .findViewById(R.id.imgDealLogo);
	            viewHolderObj.lblProductName = (TextView) viewObj
	                    .findViewById(R.id.lblProductName);
	            viewHolderObj.lblProductAmount = (TextView) viewObj
	                    .findViewById(R.id.lblProductAmount);
	            viewHolderObj.lblPurchaseDate = (TextView) viewObj
	                    .findViewById(R.id.lblPurchaseDate);
            }

            viewObj.setTag(viewHolderObj);
        } else {
            viewHolderObj = (ViewHolder) viewObj.getTag();
        }

        if (myDalaDeals != null) {
        	if(myDalaDeals.isSectionHeader()) {
        		viewHolderObj.lblProductName.setText(myDalaDeals.getCategory());
        	} else {
	            // Picasso cancels any earlier request on the same ImageView, so a recycled row
	            // never shows the previous deal's logo.
	            Picasso picassoObj = Picasso.with(context);
	            picassoObj
	                    .load(myDalaDeals.getImageUrl())
	                    .placeholder(R.drawable.ic_deals_placeholder)
	                    .error(R.drawable.ic_deals_placeholder)
	                    .into(viewHolderObj.imgDealLogo);
	            viewHolderObj.lblProductName.setText(myDalaDeals.getTitle());  
	            // The str_rs_amount resource has to hold a format specifier that matches the type
	            // returned by getTotalAmount.
	            viewHolderObj.lblProductAmount.setText(String.format(context.getString(R.string.str_rs_amount),
	                    myDalaDeals.getTotalAmount()));

	            viewHolderObj.lblPurchaseDate.setText(myDalaDeals.getPurchaseDate());
        	}
        }

        return viewObj;
    }
}
