/*
 * Shows a waiting screen while an OTP sent to a mobile number is read automatically. The number
 * comes from the fragment arguments and is displayed when the view is built. Once the activity
 * exists, a 60 second countdown drives the progress bar, and when it runs out it changes the
 * status text and shows the retry buttons. While resumed, the fragment listens on
 * LocalBroadcastManager for OtpReceived and answers with either a VerifyOtp broadcast carrying the
 * codes or an OtpReadFailed broadcast.
 */
package com.dalnovan.app.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnovan.app.R;

import java.util.ArrayList;

public class AutoOtpReadFragment extends Fragment {

    private Context mCtx;
    private String countryCode, mobileNumber;
    private View rootView;
    private CountDownTimer retryCountdownTimer;
    private ProgressBar prgOtpProgress;
    private TextView lblMobileNumber, lblOtpStatus, lblOtpInfoText;
    private LinearLayout layOtpButtonsContainer;

    public AutoOtpReadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Host activity, kept so the LocalBroadcastManager can be reached in onResume and onPause.
        mCtx = getActivity();

        // Arguments must carry country_code and mobile_number; both are read here before the views
        // they fill exist.
        Bundle args = getArguments();
        countryCode = args.getString("country_code");
        mobileNumber = args.getString("mobile_number");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_auto_otp_read, container, false);

        lblOtpStatus = (TextView) rootView.findViewById(R.id.lblOtpStatus);
        prgOtpProgress = (ProgressBar) rootView.findViewById(R.id.prgOtpProgress);
        layOtpButtonsContainer = (LinearLayout) rootView.findViewById(R.id.layOtpButtonsContainer);
        lblMobileNumber = (TextView) rootView.findViewById(R.id.lblMobileNumber);
        lblOtpInfoText = (TextView) rootView.findViewById(R.id.lblOtpInfoText);

        // Country code and number are passed as the first and second format arguments.
        lblMobileNumber.setText(String.format(getString(R.string.str_mobile_number_placeholder), countryCode, mobileNumber));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 60000 ms with a 1000 ms tick, so onTick sets progress to whole seconds left; for
        // example, 45300 ms left gives 45. It is started here, after onCreateView has bound every
        // view the timer touches.
        retryCountdownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                prgOtpProgress.setProgress((int) (millisUntilFinished / 1000));
            }

            // On expiry the info text is removed, the button container is shown and the bar is
            // reset to zero.
            public void onFinish() {
                lblOtpStatus.setText(R.string.str_could_not_verify_code_sent_to);
                lblOtpInfoText.setVisibility(View.GONE);
                layOtpButtonsContainer.setVisibility(View.VISIBLE);
                prgOtpProgress.setProgress(0);
            }
        }.start();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so codes are handled only while the
        // fragment is in the foreground; the two calls must stay paired.
        IntentFilter iff = new IntentFilter("OtpReceived");
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(otpListener, iff);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(otpListener);
    }

    @Override
    public void onDestroy() {
        if (retryCountdownTimer != null) {
            retryCountdownTimer.cancel();
        }
        super.onDestroy();
    }

    private BroadcastReceiver otpListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ArrayList<String> otpCodes = intent.getStringArrayListExtra("otpCodes");
            // The filter admits only OtpReceived, so this check passes for every broadcast
            // delivered through the registration in onResume.
            if (action.equalsIgnoreCase("OtpReceived")) {
                if (otpCodes.size() > 0) {
                    lblOtpStatus.setText(R.string.str_verifying_code_sent_to);
                    Intent verifyOtpIntent = new Intent("VerifyOtp");
                    verifyOtpIntent.putExtra("otpCodes", otpCodes);
                    // The whole code list is forwarded with index 0, which points at its first
                    // element.
                    verifyOtpIntent.putExtra("index", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(verifyOtpIntent);
                } else {
                    // An empty list is reported with no extras, and the status text is left
                    // unchanged.
                    Intent otpReadFailedIntent = new Intent("OtpReadFailed");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(otpReadFailedIntent);
                }
            }
        }
    };
}
