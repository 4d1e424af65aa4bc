/*
 * Shows one purchased deal, passed in through the launching intent, and lets the user save its
 * invoice as a PDF. onCreate reads the serialized deal and fills the toolbar, logo and text
 * fields, turning ". "-separated text into bullet lists. For failed or pending purchases it hides
 * the voucher code and the download button. Tapping download first checks the storage permission;
 * only once it is granted is the invoice fetched over HTTP, written to external storage and
 * offered for viewing from a snackbar. The deal, user detail, progress dialog and snackbar anchor
 * are set once in onCreate and reused by the download callbacks.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.PurchasedMyDalaDeals;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PurchasedDealSummaryActivity extends AppCompatActivity {

    private Context mCtx;
    /**
     * Deal shown on this screen, read from the "dealObj" extra; the download callbacks later read
     * its invoice id from here.
     */
    private PurchasedMyDalaDeals myDalaDeal;
    private DatabaseHelper dbHelper;
    /**
     * Loaded once from the database in onCreate; two of its values are joined into the invoice
     * download URL.
     */
    private UserDetail userDetail;
    private CoordinatorLayout snackbarPosition;
    /**
     * One non-cancelable dialog shared by the download callbacks: onStart shows it, and both
     * onSuccess and onFailure dismiss this same instance.
     */
    private ProgressDialog prgDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_deal_summary);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, which is why getSupportActionBar can
        // be dereferenced here without a check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        getSupportActionBar().setTitle(R.string.str_order_details);
        mCtx = this;

        //Instantiate Progress Dialog object
        prgDialog = new ProgressDialog(mCtx);
        //Set progress dialog properties
        prgDialog.setCancelable(false);
        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();
        TrackEventsUtil.trackEvent(mCtx,"Screen load","Order Details Screen","P0040",-1);
        snackbarPosition = (CoordinatorLayout) findViewById(R.id.snackbarPosition);

        Intent intent = getIntent();
        if (intent != null) {
            myDalaDeal = (PurchasedMyDalaDeals) intent.getSerializableExtra("dealObj");
            ImageView imgDealLogo = (ImageView) findViewById(R.id.imgDealLogo);
            //Instantiating Picasso to load deal logo
            Picasso picasso = Picasso.with(mCtx);
            // The same placeholder serves while loading and on error, so a missing or broken logo
            // URL still leaves a drawable in the view.
            picasso.load(myDalaDeal.getImageUrl())
                    .placeholder(R.drawable.ic_deals_placeholder)
                    .error(R.drawable.ic_deals_placeholder)
                    .into(imgDealLogo);

            //Now replacing ". " separators with bullets
            String[] highlightsArray = myDalaDeal.getHighlights().split("\\. ");
            // Builds a bulleted list by hand: for "A. B. C" the split gives ["A", "B", "C"] and
            // the loop produces "● A\n\n● B\n\n● C". Only the last item gets no trailing blank
            // line. An empty string splits to one empty item, giving a lone "● ".
            String highlights = "";
            for (int i = 0; i < highlightsArray.length; i++) {
                if (i == highlightsArray.length - 1) {
                    highlights = highlights + "\u25CF " + highlightsArray[i];
                } else {
                    highlights = highlights + "\u25CF " + highlightsArray[i] + "\n\n";
                }
            }

            //Now replacing ". " separators with bullets
            String termsAndConditions = myDalaDeal.getTermsAndConditions();
            // Same bullet conversion as the highlights, reusing the variable so the raw text is
            // replaced by its bulleted form.
            String[] termsArray = termsAndConditions.split("\\. ");
            termsAndConditions = "";
            for (int i = 0; i < termsArray.length; i++) {
                if (i == termsArray.length - 1) {
                    termsAndConditions = termsAndConditions + "\u25CF " + termsArray[i];
                } else {
                    termsAndConditions = termsAndConditions + "\u25CF " + termsArray[i] + "\n\n";
                }
            }

            TextView lblProductName = (TextView) findViewById(R.id.lblProductName);
            lblProductName.setText(myDalaDeal.getTitle());

            TextView lblProductAmount = (TextView) findViewById(R.id.lblProductAmount);
            lblProductAmount.setText(String.format(getString(R.string.str_rs_amount), myDalaDeal.getAmount()));

            TextView lblExpiryDate = (TextView) findViewById(R.id.lblExpiryDate);
            lblExpiryDate.setText(String.format(getString(R.string.str_valid_till), myDalaDeal.getExpiryDate()));

            TextView lblVoucherCode = (TextView) findViewById(R.id.lblVoucherCode);
            lblVoucherCode.setText(String.format(getString(R.string.str_voucher_code), myDalaDeal.getVoucherNumber()));

            TextView lblPurchaseDate = (TextView) findViewById(R.id.lblPurchaseDate);
            lblPurchaseDate.setText(myDalaDeal.getPurchaseDate());

            TextView lblTxnId = (TextView) findViewById(R.id.lblTxnId);
            lblTxnId.setText(myDalaDeal.getTransactionId());

            TextView lblDealDescription = (TextView) findViewById(R.id.lblDealDescription);
            lblDealDescription.setText(myDalaDeal.getDescription());

            TextView lblDealAddress = (TextView) findViewById(R.id.lblDealAddress);
            lblDealAddress.setText(myDalaDeal.getLocation()+", "+myDalaDeal.getCityName());

            TextView lblHighlights = (TextView) findViewById(R.id.lblHighlights);
            lblHighlights.setText(highlights);

            TextView lblTermsAndConditions = (TextView) findViewById(R.id.lblTermsAndConditions);
            lblTermsAndConditions.setText(termsAndConditions);

            TextView lblPlanPrice = (TextView) findViewById(R.id.lblPlanPrice);
            // The plan price shows the same deal amount as the header line, in the same currency
            // format.
            lblPlanPrice.setText(String.format(getString(R.string.str_rs_amount), String.valueOf(myDalaDeal.getAmount())));

            TextView lblDiscount = (TextView) findViewById(R.id.lblDiscount);
            // The discount uses a separate format string so it is shown as a deduction from the
            // plan price.
            lblDiscount.setText(String.format(getString(R.string.str_rs_minus_amount), myDalaDeal.getCouponDiscount()));

            TextView lblTaxAmount = (TextView) findViewById(R.id.lblTaxAmount);
            lblTaxAmount.setText(String.format(getString(R.string.str_rs_amount), myDalaDeal.getTax()));

            TextView lblTaxPercentage = (TextView) findViewById(R.id.lblTaxPercentage);
            lblTaxPercentage.setText(String.format(getString(R.string.str_tax_deals_summary), myDalaDeal.getTaxPercentage()));

            TextView lblTotalAmount = (TextView) findViewById(R.id.lblTotalAmount);
            lblTotalAmount.setText(String.format(getString(R.string.str_rs_amount), myDalaDeal.getTotalAmount()));

            // Only FAILED and PENDING change the layout; SUCCESS or any other value leaves the
            // voucher code and download button visible.
            switch (myDalaDeal.getTransactionType()){
                case DealsTransactionStatus.FAILED:
                case DealsTransactionStatus.PENDING:
                    lblVoucherCode.setVisibility(View.GONE);
                    Button btnDownloadInvoice = (Button)findViewById(R.id.btnDownloadInvoice);
                    btnDownloadInvoice.setVisibility(View.GONE);
                    break;
            }

        }
    }

    /**
     * Returns true for every item, so the menu event counts as handled even when it isn't the home
     * button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar actions click
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Still runs after finish(), because finish only schedules the activity to close.
                TrackEventsUtil.trackEvent(mCtx,"Button tap","Back tapped","B0126",-1);
                break;
        }
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler. The whole flow runs inside Dexter's
     * permission listener, so nothing is downloaded unless WRITE_EXTERNAL_STORAGE is granted.
     */
    public void onDownloadInvoice(View view){
        // Skips the tap entirely while an earlier permission request is still unresolved, so
        // repeated taps can't start a second request.
        boolean isRequestOngoing = Dexter.isRequestOngoing();
        if (!isRequestOngoing) {
            Dexter.checkPermission(new PermissionListener() {

                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    //Download data from server
                    //Create the download call URL first
                    String downloadUrl
                            = getString(R.string.server_url)
                            + getString(R.string.download_invoice_url)
                            + "/" + myDalaDeal.getInvoiceId()
                            + "/" + userDetail.getC() + "/" + userDetail.getK() + "/"
                            + userDetail.getK();
                    // The file name depends only on the invoice id, so downloading the same
                    // invoice again rewrites the same file.
                    final String pdfFileName = "VoucherInvoice-" + myDalaDeal.getInvoiceId() + ".pdf";
                    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                    final File folder = new File(extStorageDirectory, "Joispot Vouchers");
                    // The return value of mkdir is not checked; when the folder already exists it
                    // simply returns false and the download continues.
                    folder.mkdir();
                    final File pdfFile = new File(folder, pdfFileName);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The binary handler accepts only responses with these content types; a
                    // response of any other type goes to onFailure instead.
                    String[] allowedTypes = new String[]{"text/html; charset=UTF-8", "application/pdf"};

                    //Create the download call Object
                    client.get(downloadUrl, new BinaryHttpResponseHandler(allowedTypes) {

                        @Override
                        public void onStart() {
                            // Initiated the request
                            super.onStart();
                            // Shown before the request goes out and kept up until one of the
                            // result callbacks dismisses it.
                            prgDialog.setMessage(getString(R.string.str_downloading_invoice_pdf));
                            prgDialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            // Successfully got a response
                            try {
                                // Writes the whole response body to the file in one call,
                                // replacing any earlier copy.
                                FileOutputStream fos = new FileOutputStream(pdfFile);
                                try {
                                    fos.write(binaryData);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                // The snackbar names the full saved path and adds a View action
                                // that opens the same file.
                                Snackbar.make(snackbarPosition, getString(R.string.str_invoice_stored_at) + folder.getPath() + "/" + pdfFileName, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.str_view, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                File file = new File(folder.getPath() + "/" + pdfFileName);
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                                                // NO_HISTORY keeps the PDF viewer off the back stack
                                                // once the user leaves it.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                // Checks that some installed app can show a PDF
                                                // before starting the intent; if none can, a toast
                                                // asks the user to install a reader.
                                                if (intent.resolveActivity(getPackageManager()) != null) {
                                                    startActivity(intent);
                                                } else {
                                                    Toast.makeText(mCtx, getString(R.string.str_please_install_pdf_reader), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }).setDuration(6000)
                                        .show();
                                // The invoice tap is tracked only after the file has been written
                                // successfully.
                                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Download invoice tapped", "B0127", -1);
                            } catch (IOException e) {
                                // A write failure gets the same message as a failed download, and
                                // the finally block still removes the dialog.
                                Toast.makeText(mCtx, getString(R.string.str_issue_downloading_invoice), Toast.LENGTH_LONG).show();
                            } finally {
                                //Hide progress dialog once efforts are complete
                                try {
                                    // Wrapped so that an exception from dismiss, for example once
                                    // the activity's window is gone, can't escape the callback.
                                    prgDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // Response failed :(
                            Toast.makeText(mCtx, getString(R.string.str_issue_downloading_invoice), Toast.LENGTH_LONG).show();
                            //Hide progress dialog on failure
                            try {
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // A permanent denial can only be undone in system settings, so the dialog
                    // sends the user there; an ordinary denial just shows a toast.
                    if (response.isPermanentlyDenied()) {
                        showStorageHelpAlertDialog(getString(R.string.str_allow_storage_access), getString(R.string.str_enable_storage), getString(R.string.str_go_to_settings));
                    } else {
                        Toast.makeText(mCtx, R.string.str_storage_permission_is_req_store_pdf, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // The token is handed to the dialog so the pending request can be resumed once
                    // the user has read the explanation.
                    showAllowStorageAlertDialog(token, getString(R.string.str_allow_storage_access), getString(R.string.str_storage_permission_is_req_store_pdf), getString(R.string.str_ok));
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Explains why storage access is needed, then resumes the paused Dexter request. The dialog is
     * not cancelable, so OK is the only way out and the token is always continued; the ongoing
     * request is never left open.
     */
    private void showAllowStorageAlertDialog(final PermissionToken token, String title, String content, String btnString){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);
        final View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(btnString);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                //Continue the pending permission request
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Help dialog for a permanently denied permission. Unlike the rationale dialog it stays
     * cancelable, and its button opens this app's details page in system settings.
     */
    private void showStorageHelpAlertDialog(String title, String content, String btnString){
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        final View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();
        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);
        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(btnString);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI with the app's own package name makes the settings screen open
                // on this app.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                mCtx.startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Transaction type values matched in onCreate; only FAILED and PENDING are acted on there.
     */
    private static class DealsTransactionStatus{
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
        public static final int PENDING = 4;
    }
}
