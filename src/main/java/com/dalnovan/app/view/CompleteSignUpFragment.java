/*
 * Builds the profile-picture step of sign-up: a button tinted app_pink opens the choice list of a
 * photo-option spinner through performClick, and the picked position is forwarded to the hosting
 * LoginActivity as onTakePhoto or onChoosePhoto. When the host is not a LoginActivity a pick does
 * nothing. The screen load is tracked when the view is created.
 */
package com.dalnovan.app.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.dalnovan.app.R;
import com.dalnovan.app.util.TrackEventsUtil;

/**
 * Fragment class for complete sign up screen.
 */

public class CompleteSignUpFragment extends Fragment {

    private Context mCtx;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onCreateView, so the tracking call there has a
        // context.
        mCtx = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_complete_sign_up, container, false );
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Registration Screen", "P0004", -1);

        Button btnAddProfilePic = (Button) rootView.findViewById(R.id.btnAddProfilePic);
        // Assumes the button's background is a GradientDrawable; recolouring it keeps the
        // drawable's shape.
        GradientDrawable bgShape = (GradientDrawable) btnAddProfilePic.getBackground();
        bgShape.setColor(ContextCompat.getColor(getActivity(), R.color.app_pink));

        final CustomSpinner cmbPhotoOption = (CustomSpinner) rootView.findViewById(R.id.cmbPhotoOption);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.str_arr_photo_options,
                android.R.layout.simple_spinner_item);
        // Options appear as single-choice rows in the dropdown dialog.
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        cmbPhotoOption.setAdapter(adapter);
        cmbPhotoOption.setPrompt(getString(R.string.str_select_option));
        // Position 0 is preset without animation before the listener is attached, so the listener
        // is not yet in place for this preset selection.
        cmbPhotoOption.setSelection(0, false);
        cmbPhotoOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 takes a photo and position 1 chooses one; any other position is
                // ignored.
                switch(position) {
                    case 0: {
                        Activity activity = getActivity();
                        if(activity instanceof LoginActivity){
                            ((LoginActivity) activity).onTakePhoto();
                        }
                        break;
                    }
                    case 1: {
                        Activity act = getActivity();
                        if(act instanceof LoginActivity){
                            ((LoginActivity) act).onChoosePhoto();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnAddProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is the final local captured above; the click only opens its choice
                // list.
                if(cmbPhotoOption != null) {
                    cmbPhotoOption.performClick();
                }
            }
        });

        return rootView;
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
