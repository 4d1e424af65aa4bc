/*
 * Lists usage sessions, one row per UsageDetails, with its start time, used time, and total,
 * download and upload volumes. The volumes arrive as strings of byte counts; each is parsed as a
 * double, divided by 1048576 to get megabytes, and rounded half-up to two decimals with
 * BigDecimal. Rows are recycled through a ViewHolder kept in each row's tag.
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
import com.dalnovan.app.model.UsageDetails;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 *
 * Adapter for the Usage Summary List
 *
 *
 */
public class UsageSummaryListAdapter extends BaseAdapter{

	public class ViewHolder {
        TextView tvStartTime;
        TextView tvUsageVolume;
        TextView tvTotalTime;
        TextView tvUploadBarChart;
        TextView tvDownloadBarChart;
    }

    /**
     * Static and shared by all instances; each constructor replaces it.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<UsageDetails> usageDetailsArrayList;
    private Context context;

    public UsageSummaryListAdapter(Activity activity,
                                  ArrayList<UsageDetails> usageDetailsArrayList) {
        context = activity;
        this.usageDetailsArrayList = usageDetailsArrayList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return usageDetailsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return usageDetailsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolderObj;

        // The five TextViews are looked up only for a newly inflated row; a recycled row gets them
        // back from its tag.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.usage_summary_list_row, null);

            viewHolderObj = new ViewHolder();
            viewHolderObj.tvStartTime = (TextView) rowView
                    .findViewById(R.id.lblStartTime);
            viewHolderObj.tvTotalTime= (TextView) rowView
                    .findViewById(R.id.lblTotalTime);
            viewHolderObj.tvUsageVolume = (TextView) rowView
                    .findViewById(R.id.lblUsageVolume);
            viewHolderObj.tvUploadBarChart = (TextView) rowView
                    .findViewById(R.id.lblUploadBarChart);
            
            viewHolderObj.tvDownloadBarChart = (TextView) rowView
                    .findViewById(R.id.lblDownloadBarChart);

            rowView.setTag(viewHolderObj);
        } else {
            viewHolderObj = (ViewHolder) rowView.getTag();
        }

        // Byte counts are shown in MB with two decimals
        viewHolderObj.tvStartTime.setText(usageDetailsArrayList.get(position).getStartTime());
        viewHolderObj.tvTotalTime.setText(usageDetailsArrayList.get(position).getUsedTime());
        // getTotalData must be a numeric string, since null or non-numeric text makes parseDouble
        // throw. For 1572864 bytes, 1572864 / 1048576 = 1.5, shown as "1.50" with no unit suffix,
        // unlike the two fields below.
        viewHolderObj.tvUsageVolume.setText(String.valueOf(String.valueOf(new BigDecimal(Double.parseDouble(usageDetailsArrayList.get(position).getTotalData()) 
               / 1048576).setScale(2, BigDecimal.ROUND_HALF_UP))));
           // Download and upload use the same conversion and append " MB"; for 1000000 bytes the
           // quotient 0.9536... rounds half-up to "0.95 MB".
           viewHolderObj.tvDownloadBarChart.setText(new BigDecimal(Double.parseDouble(usageDetailsArrayList.get(position).getDownloadData()) 
                    / 1048576).setScale(2, BigDecimal.ROUND_HALF_UP) + " MB");
            viewHolderObj.tvUploadBarChart.setText(new BigDecimal(Double.parseDouble(usageDetailsArrayList.get(position).getUploadData()) 
                    / 1048576).setScale(2, BigDecimal.ROUND_HALF_UP) + " MB");
        

        return rowView;
    }
}
