/*
 * Fragment that lists usage details from the database, or shows a placeholder container when there
 * are none. The helper is fetched in onCreate, which the fragment lifecycle runs before
 * onCreateView, so it is ready when the list is built. The details are read again every time the
 * view is created.
 */
package com.dalnovan.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnovan.app.R;
import com.dalnovan.app.adapters.UsageSummaryListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.UsageDetails;

import java.util.ArrayList;

public class UsageSummaryFragment extends Fragment {
    private DatabaseHelper dbHelper;
    private ArrayList<UsageDetails> usageDetailsArrayList;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is attached at this point, so the helper gets a valid context.
        dbHelper = DatabaseHelper.getHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_usage_summary, container, false);

        final ListView usageList = (ListView)rootView.findViewById(R.id.listUsageSummary);
        // The read is repeated on each view creation, so a fragment coming back from the back
        // stack shows the current rows.
        usageDetailsArrayList = dbHelper.getUsageDetails();

        // With zero rows no adapter is set. The ListView is removed from layout with GONE, and the
        // placeholder container is made visible instead.
        if (usageDetailsArrayList.size() > 0) {
            final UsageSummaryListAdapter adapter = new UsageSummaryListAdapter(getActivity(), usageDetailsArrayList);
            usageList.setAdapter(adapter);
        } else {
            usageList.setVisibility(View.GONE);

            LinearLayout layNoUsageDetailsContainer = (LinearLayout)rootView.findViewById(R.id.layNoUsageDetailsContainer);
            layNoUsageDetailsContainer.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Only defers to the superclass; this fragment keeps no state of its own across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
