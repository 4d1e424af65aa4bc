package com.dalnovan.app.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalnovan.app.R;

/**
 * Shown by SendEnquiryActivity once the enquiry was sent. The enquiry is done from here on, so the
 * activity reports RESULT_OK to its caller however it is left; the button closes it.
 */
public class SendEnquiryResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_enquiry_result, container, false);

        getActivity().setResult(Activity.RESULT_OK);

        Button btnEnquiryResultDone = (Button) rootView.findViewById(R.id.btnEnquiryResultDone);
        btnEnquiryResultDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return rootView;
    }
}
