/*
 * Shows invoice rows read from the local database in a list, or a placeholder layout when there
 * are none. onCreateView loads the data synchronously and attaches the adapter. onResume then
 * attaches a click listener that marks exactly one invoice as selected and scrolls to it.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnovan.app.R;
import com.dalnovan.app.adapters.InvoiceListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.UserDetail;

import java.util.ArrayList;

public class TabInvoices extends Fragment {

    private View rootView;
    private ProgressDialog prgDialog;

    private CoordinatorLayout snackbarPosition;
    private ListView listInvoices;
    private DatabaseHelper dbHelper;
    private ArrayList<Invoices> invoicesArrayList;
    private UserDetail userDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tab_invoices, container, false);
        listInvoices = (ListView) rootView.findViewById(R.id.listInvoices);
        snackbarPosition = (CoordinatorLayout) rootView.findViewById(R.id.snackbarPosition);
        prgDialog = new ProgressDialog(getActivity());
        prgDialog.setMessage(getString(R.string.str_fetching_invoices_please_wait));
        prgDialog.setCancelable(false);
        // The dialog is shown and dismissed within this same method on the main thread, with the
        // database reads running between the two calls.
        prgDialog.show();
        dbHelper = DatabaseHelper.getHelper(getActivity());
        userDetail = dbHelper.getUserDetail();
        // Rows are fetched with the fixed argument "3"; an empty result switches to the
        // no-invoices placeholder instead of attaching an adapter.
        invoicesArrayList = dbHelper.getInvoices("3");
        if (invoicesArrayList.size() > 0) {
            InvoiceListAdapter adapter = new InvoiceListAdapter(getActivity(), invoicesArrayList, userDetail, snackbarPosition);
            listInvoices.setAdapter(adapter);
        } else {
            listInvoices.setVisibility(View.GONE);
            LinearLayout layNoInvoicesContainer = (LinearLayout) rootView.findViewById(R.id.layNoInvoicesContainer);
            layNoInvoicesContainer.setVisibility(View.VISIBLE);
        }
        prgDialog.dismiss();
        return rootView;
    }

    /**
     * The listener is attached here rather than in onCreateView; onCreateView runs before
     * onResume, so listInvoices is normally set, and the null check covers a fragment without a
     * view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (listInvoices != null) {
            listInvoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    InvoiceListAdapter invoiceListAdapter = (InvoiceListAdapter) parent.getAdapter();
                    // Walks every adapter item so that only the tapped one ends up selected;
                    // tapping row 2 of 5 sets item 2 to true and items 0, 1, 3 and 4 to false.
                    for (int i = 0; i < invoiceListAdapter.getCount(); i++) {
                        Invoices invoices = invoicesArrayList.get(i);
                        if (i == position) {
                            invoices.setIsSelected(true);
                        } else {
                            invoices.setIsSelected(false);
                        }
                    }
                    // The selection flags live in the model objects, so the adapter must be told
                    // to redraw before the new selection shows.
                    invoiceListAdapter.notifyDataSetChanged();
                    listInvoices.smoothScrollToPosition(position);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
