/*
 * Builds a usage summary screen from two database reads. The totals go into three labels, and the
 * per-entry details fill a list. Each total string is parsed as a float, divided by 1024, rounded
 * half-up to two decimals and suffixed with " GB". Tapping a row clears the selected flag on every
 * item, sets it only on the tapped one, then refreshes and scrolls the list.
 */
package com.dalnovan.app.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.adapters.UsageSummaryListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.UsageDetails;
import com.dalnovan.app.model.UsageSummary;

import java.math.BigDecimal;
import java.util.ArrayList;

public class UsageSummaryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private DatabaseHelper dbHelper;
    private UsageSummary usageSummary;
    private ArrayList<UsageDetails> usageDetailsArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_summary);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_activity_usage_summary);

        // The same helper serves both the summary read below and the details read further down.
        dbHelper = DatabaseHelper.getHelper(UsageSummaryActivity.this);
        usageSummary = dbHelper.getUsageSummary();

        final TextView lblSummaryDownload = (TextView)findViewById(R.id.lblSummaryDownload);
        final TextView lblSummaryUpload = (TextView)findViewById(R.id.lblSummaryUpload);
        final TextView lblSummaryVolume = (TextView)findViewById(R.id.lblSummaryVolume);

        // When there is no summary row, the labels keep whatever text the layout gives them.
        // Example: a download string of "2560" gives 2560/1024 = 2.5, shown as "Download\n2.50
        // GB". A string that is not numeric makes Float.parseFloat throw.
        if (usageSummary != null) {
            lblSummaryDownload.setText("Download\n"+ new BigDecimal(Float.parseFloat(usageSummary.getDownloadData())/1024).setScale(2, BigDecimal.ROUND_HALF_UP)+" GB");
            lblSummaryUpload.setText("Upload\n"+ new BigDecimal(Float.parseFloat(usageSummary.getUploadData())/1024).setScale(2, BigDecimal.ROUND_HALF_UP)+" GB");
            lblSummaryVolume.setText("Volume\n"+ new BigDecimal(Float.parseFloat(usageSummary.getTotalData())/1024).setScale(2, BigDecimal.ROUND_HALF_UP)+" GB");
        }

        final ListView usageList = (ListView)findViewById(R.id.listUsageSummary);
        // The list goes to the adapter with no empty check, unlike the fragment, which swaps in a
        // placeholder.
        usageDetailsArrayList = dbHelper.getUsageDetails();

        final UsageSummaryListAdapter adapter  = new UsageSummaryListAdapter(UsageSummaryActivity.this, usageDetailsArrayList);
        usageList.setAdapter(adapter);
        usageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the same adapter set above, reached through the parent so the listener
                // needs no captured reference.
                UsageSummaryListAdapter usageSummaryListAdapter = (UsageSummaryListAdapter) parent.getAdapter();

                // Mark only the tapped row as selected
                for (int i = 0; i < usageSummaryListAdapter.getCount(); i++) {
                    final UsageDetails usageDetails = (UsageDetails) usageSummaryListAdapter.getItem(i);

                    // Resetting every other row keeps at most one item selected. The flag is
                    // stored on the UsageDetails objects themselves.
                    usageDetails.setSelected(i == position ? true : false);
                }

                // Without this call the ListView would keep drawing the old selection state.
                usageSummaryListAdapter.notifyDataSetChanged();
                usageList.smoothScrollToPosition(position);
            }
        });
    }

    /**
     * Every menu item is reported as handled. Only the toolbar's up arrow does anything, and it
     * closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return true;
    }

}
