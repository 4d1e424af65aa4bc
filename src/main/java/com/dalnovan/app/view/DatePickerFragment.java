/*
 * Shows a date picker starting at the "birthDate" argument, given as day/month/year, or at today
 * when that argument is absent or empty. The picked date is written back to the host activity's
 * txtBirthDate in the same zero-padded form.
 */
package com.dalnovan.app.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalnovan.app.R;

import java.util.Calendar;

/**
 * DialogFragment class for date picker dialog.
 */

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * -1 marks a part not yet known; onCreateDialog replaces any -1 with today's date.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private String birthDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must return a bundle, so the fragment needs arguments set before it is
        // shown.
        birthDate = getArguments().getString("birthDate");
        if(birthDate != null && birthDate.length()> 0){
            // For "05/03/1990" this gives day 5, month 2 (Calendar months count from 0) and year
            // 1990.
            String[] birthDateArr = birthDate.split("/");
            day = Integer.parseInt(birthDateArr[0]);
            month = Integer.parseInt(birthDateArr[1]) - 1;
            year = Integer.parseInt(birthDateArr[2]);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(day ==-1 ||  month==-1 || year==-1) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

        }
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Pads day and month to two digits and turns the zero-based month back into 1 to 12; day
        // 5, month 2, year 1990 gives "05/03/1990".
        String birthDate = ""+((day < 10)?("0"+day):day) +
                "/" + ((month+1 < 10)?("0"+(month+1)):(month+1)) +
                "/" + year;


        // The host activity must contain a txtBirthDate view, since the result is written there
        // directly.
        TextView txtBirthDate = (TextView)getActivity().findViewById(R.id.txtBirthDate);
        txtBirthDate.setText(birthDate);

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
