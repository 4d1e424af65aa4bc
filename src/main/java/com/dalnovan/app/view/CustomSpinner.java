package com.dalnovan.app.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * A Spinner that reports a selection even when the item already selected is picked again, so a
 * choice list opened through performClick always answers.
 */
public class CustomSpinner extends AppCompatSpinner {

    /**
     * Set whenever the listener is called, so setSelection can tell whether the Spinner itself
     * already reported the pick.
     */
    private boolean selectionReported;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionReported = true;
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    /**
     * The choice list selects through this method. A plain Spinner only calls its listener when
     * the position changes, so a repeated pick is reported here.
     */
    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        selectionReported = false;
        super.setSelection(position);
        if (sameSelected && !selectionReported && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
