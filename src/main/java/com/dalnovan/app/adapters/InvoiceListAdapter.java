/*
 * Binds a list of invoices to expandable rows and lets each row download its invoice PDF to
 * external storage. getView fills a recycled row through its ViewHolder and shows the details
 * block only for invoices whose selected flag is set. It also wires two buttons on every row. The
 * expand button changes the selection flags, re-binds the list and scrolls to the row, so the
 * flags in invoicesArrayList hold each row's open or closed state. The save button fetches the PDF
 * with AsyncHttpClient, writes it to a fixed folder and offers to open it, while one shared
 * ProgressDialog is shown.
 */
package com.dalnovan.app.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.UserDetail;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class InvoiceListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Static, so each new adapter's constructor replaces the inflater that every instance of this
     * class uses.
     */
    private static LayoutInflater inflater = null;
    /**
     * The caller's list object is kept as is, so the selection changes made by the expand button
     * are made on that same list; rows read it by position on every bind and every click.
     */
    private ArrayList<Invoices> invoicesArrayList = null;

    /**
     * Supplies the getC and getK values appended as path segments of the download URL.
     */
    private UserDetail userDetail;
    /**
     * View that the download-finished Snackbar is attached to.
     */
    private CoordinatorLayout snackbarPosition;

    /**
     * One dialog for the whole adapter: every row's download shows and dismisses this same
     * instance.
     */
    private ProgressDialog prgDialog;

    /**
     * Takes an Activity because the context kept here also builds the ProgressDialog and starts
     * the PDF viewer; the dialog is non-cancelable so it stays up until a download callback
     * dismisses it.
     */
    public InvoiceListAdapter(Activity mainActivity, ArrayList<Invoices> invoicesArrayList, UserDetail userDetail, CoordinatorLayout snackbarPosition) {

        context = mainActivity;

        this.snackbarPosition = snackbarPosition;

        this.invoicesArrayList = invoicesArrayList;
        this.userDetail = userDetail;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        prgDialog = new ProgressDialog(context);
        prgDialog.setCancelable(false);
    }

    @Override
    public int getCount() {

        return invoicesArrayList.size();
    }

    /**
     * Returns the boxed position, not the Invoices object; row data in this class is always read
     * from invoicesArrayList by index.
     */
    @Override
    public Object getItem(int position) {

        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView and its tagged ViewHolder when given one, otherwise inflates
     * row_invoice_list and caches its child views; either way every text and both click listeners
     * are set again, because a recycled row still carries the previous position's values and
     * listeners.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.row_invoice_list, null);

            holder = new ViewHolder();

            holder.tvOrderId = (TextView) convertView.findViewById(R.id.lblOrderNo);
            holder.tvValidity = (TextView) convertView.findViewById(R.id.lblValidity);
            holder.tvBillingCycle = (TextView) convertView.findViewById(R.id.lblBillingCycle);
            holder.tvPlanName = (TextView) convertView.findViewById(R.id.lblPlanName);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.lblAmount);

            holder.btnSaveInvoice = (ImageButton) convertView.findViewById(R.id.btnSaveInvoice);

            holder.layInvoiceDetailsContainer = (RelativeLayout) convertView.findViewById(R.id.layInvoiceDetailsContainer);
            holder.btnExpand = (TextView) convertView.findViewById(R.id.btnExpand);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvOrderId.setText(invoicesArrayList.get(position).getOrderId());
        holder.tvValidity.setText(invoicesArrayList.get(position).getValidity());
        holder.tvBillingCycle.setText(invoicesArrayList.get(position).getBillingCycle());
        holder.tvPlanName.setText(invoicesArrayList.get(position).getPlanName());
        holder.tvAmount.setText(invoicesArrayList.get(position).getTotalAmt());

        Invoices invoice = invoicesArrayList.get(position);

        // The selected flag drives both the details block and the expand label: a selected invoice
        // shows its details and the minus string, an unselected one hides them with GONE, so they
        // take no space, and shows plus.
        if (invoice.isSelected()) {

            holder.layInvoiceDetailsContainer.setVisibility(View.VISIBLE);
            holder.btnExpand.setText(context.getString(R.string.str_minus));
        } else {

            holder.layInvoiceDetailsContainer.setVisibility(View.GONE);
            holder.btnExpand.setText(context.getString(R.string.str_plus));
        }

        // Captures this bind's position; the listener is replaced on every bind, so a recycled row
        // never acts on an old position.
        holder.btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping an open row only closes it. Tapping a closed row selects it and clears
                // every other flag, e.g. with row 0 open, tapping row 2 leaves only row 2
                // selected.
                if (invoicesArrayList.get(position).isSelected()) {

                    invoicesArrayList.get(position).setIsSelected(false);
                }
                else {
                    for (int i = 0; i < invoicesArrayList.size(); i++) {

                        invoicesArrayList.get(i).setIsSelected(i == position);
                    }
                }

                // Re-binds the visible rows so the shown open and closed states match the flags
                // just changed.
                notifyDataSetChanged();

                // Requires the adapter to be attached to a ListView; any other parent makes this
                // cast throw ClassCastException.
                ListView invoiceList = (ListView) parent;
                invoiceList.smoothScrollToPosition(position);
            }
        });
        // The click only builds the target path and starts an asynchronous request; the handler
        // callbacks below show progress, write the file and report the result.
        holder.btnSaveInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * The following url will be downloaded:
                 * invoice url/oid/c/k/k
                 */

                String url = context.getResources().getText(R.string.server_url).toString()
                        + context.getResources().getText(R.string.download_invoice_url).toString() +
                        "/" + invoicesArrayList.get(position).getOrderId() + "/" + userDetail.getC()
                        + "/" + userDetail.getK()
                        + "/" + userDetail.getK();

                // For order id 1234 this gives Invoice-1234.pdf; a second download of the same
                // order opens the same path, and FileOutputStream replaces the old file.
                final String fileName = "Invoice-" + invoicesArrayList.get(position).getOrderId()
                        + ".pdf";

                // mkdir returns false and changes nothing when the folder already exists; if the
                // folder cannot be made, opening the file below throws IOException, which the
                // catch reports.
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                final File folder = new File(extStorageDirectory, "Dalnovan Downloads");
                folder.mkdir();

                final File pdfFile = new File(folder, fileName);


                AsyncHttpClient httpClient = new AsyncHttpClient();

                // The handler passes only responses whose Content-Type matches one of these
                // entries to onSuccess; any other response arrives at onFailure.
                String[] allowedContentTypes = new String[] { "text/html; charset=UTF-8",
                        "application/pdf" };
                httpClient.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {

                    @Override
                    public void onStart() {

                        // Runs when the request begins, so the dialog is shown for the whole
                        // transfer.
                        super.onStart();
                        prgDialog.setMessage(context.getResources().
                                getString(R.string.str_downloading_invoice_pdf));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                        // The inner try/finally closes the stream even when write or flush throws;
                        // that IOException then reaches the catch below once the stream is closed.
                        try {

                            FileOutputStream out = new FileOutputStream(pdfFile);
                            try {
                                out.write(binaryData);
                                out.flush();
                            } finally {
                                out.close();
                            }

                            // The message ends with the full path, e.g. Dalnovan
                            // Downloads/Invoice-1234.pdf under the storage root, and
                            // setDuration(6000) replaces LENGTH_LONG with 6000 ms.
                            Snackbar snackbar = Snackbar
                                    .make(snackbarPosition, context.getResources().
                                            getString(R.string.str_invoice_stored_at)
                                            + folder.getPath() + "/" + fileName,
                                        Snackbar.LENGTH_LONG)
                                    .setAction(R.string.str_view, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            // Rebuilds the same path as pdfFile from folder and
                                            // fileName.
                                            File file = new File(folder.getPath() + "/" + fileName);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);

                                            intent.setDataAndType(Uri.fromFile(file),
                                                    "application/pdf");

                                            // NO_HISTORY keeps the viewer activity out of the back
                                            // stack once the user leaves it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                            // resolveActivity returns null when no installed app
                                            // handles a PDF view intent; starting the intent then
                                            // would throw ActivityNotFoundException, so a toast is
                                            // shown instead.
                                            if (intent.resolveActivity(context.getPackageManager()) != null)
                                                context.startActivity(intent);
                                            else
                                                Toast.makeText(context, context.getResources().
                                                                getString(R.string.str_please_install_pdf_reader), Toast.LENGTH_LONG).
                                                        show();
                                        }
                                    })
                                    .setDuration(6000);

                            snackbar.show();

                            // The dialog is dismissed after the file is written; on an
                            // IOException it is dismissed in the catch below.
                            prgDialog.dismiss();

                        } catch (IOException e) {

                            prgDialog.dismiss();
                            // The same message as in onFailure, so a network failure and a storage
                            // failure look alike to the user.
                            Toast.makeText(context, context.getResources().
                                    getString(R.string.str_issue_downloading_invoice), Toast.LENGTH_LONG).show();
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                        // Reached for HTTP errors, network failures and rejected content types;
                        // the toast comes before the dismiss, so it is shown even if dismissing
                        // throws.
                        Toast.makeText(context,  context.getResources().
                                getString(R.string.str_issue_downloading_invoice), Toast.LENGTH_LONG).show();
                        try {

                            prgDialog.dismiss();
                        }
                        catch (Exception e) {

                        }
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Child views of one inflated row, kept as the row's tag so findViewById runs only when a row
     * is first inflated.
     */
    public class ViewHolder {

        TextView tvOrderId, tvValidity, tvBillingCycle, tvPlanName, tvAmount, btnExpand;
        ImageButton btnSaveInvoice;
        RelativeLayout layInvoiceDetailsContainer;
    }
}
