/*
 * Lets the user narrow down a broadband plan through a chain of choices read from the local
 * database: one radio button per group name, then spinners for plan type, usage, speed and billing
 * cycle. Each level appends its chosen text to the query array of the level above and rebuilds the
 * next spinner, so the arrays grow from one to five strings. Only the final billing-cycle pick
 * loads planDetails and shows its price, and every earlier change clears it again. The enquiry
 * button passes the city and the chosen plan's id and cycle to SendEnquiryActivity, and a success
 * or a 3000 result from that screen is handed on to this activity's caller.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.BroadbandPlans;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;

import java.util.ArrayList;

public class CheckPlansActivity extends AppCompatActivity  {
    private Context mCtx;
    private Toolbar toolbar;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    private Button btnAddEnquiry;

    /**
     * Null until a billing cycle has been picked and priced; every selection at a higher level
     * resets it, so the enquiry button only proceeds once the whole chain is complete.
     */
    private BroadbandPlans planDetails;

    /**
     * Last chosen text at each level, used as the values of the next level's query.
     */
    private String mSchemeType;
    private String mPlanType;
    private String mUsage;
    private String mSpeedType;
    private String mBillingCycle;

    /**
     * Positions last chosen at each level; when a higher level changes, the rebuilt lower spinner
     * reselects the same index if its new list is still long enough, otherwise index 0.
     */
    private int selectedPlanType = 0;
    private int selectedUsage = 0;
    private int selectedSpeedType = 0;
    private int selectedBillingCycle = 0;

    /**
     * Filled from the calling intent's "city" extra and forwarded unchanged to the enquiry screen;
     * getStringExtra gives null when the caller sent no such extra.
     */
    private String city  = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_plans);

        mCtx = this;
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.str_check_broadband_plans));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        btnAddEnquiry       = (Button) findViewById(R.id.btnAddEnquiry);

        // The helper must be in place before setUpCheckPlans runs, since every level of the
        // cascade queries it.
        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            city = callingIntent.getStringExtra("city");
        }
        // Builds the radio buttons and spinners once, after the helper and city are ready.
        setUpCheckPlans();

        btnAddEnquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1002 is the one onActivityResult matches when this enquiry screen
                // returns.
                Intent sendEnquiryIntent = new Intent(mCtx, SendEnquiryActivity.class);
                sendEnquiryIntent.putExtra("city", city);
                // Without a complete plan the user only sees a toast and stays on this screen.
                if(planDetails != null) {
                    sendEnquiryIntent.putExtra("plan_id", planDetails.getPlanId());
                    sendEnquiryIntent.putExtra("billing_cycle", planDetails.getCycleId());
                    startActivityForResult(sendEnquiryIntent, Constants.REQUEST_EXIT);
                } else {
                    Toast.makeText(mCtx, getString(R.string.str_select_plan_to_continue),
                            Toast.LENGTH_LONG).show();
                }
                // The tap is tracked whether or not the enquiry screen was started.
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Send enquiry tapped", "B0011", -1);
            }
        });

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Check plans screen", "P0005", -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the enquiry screen are handled: RESULT_OK is reported as OK and the
        // 3000 code is passed on unchanged, each closing this screen too; any other result leaves
        // this screen open.
        if (requestCode == Constants.REQUEST_EXIT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == Constants.RESULT_SESSION_EXPIRED) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow has an action; returning true for every item marks all menu
        // items as consumed.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0110", -1);
                break;
            }
        }
        return true;
    }

    /**
     * Builds one radio button per group name and wires the four dependent spinners; when the
     * database returns no group names nothing is built and the layout keeps its initial state.
     */
    private void setUpCheckPlans() {
        ArrayList<String> groupNameArrayList = dbHelper.getGroupNamesCheckPlan();
        if(groupNameArrayList.size() > 0) {
            RadioGroup rdoGrpName = (RadioGroup) findViewById(R.id.rdoCheckBroadbandPlansViewToggle);
            final Spinner cmbCheckPlanType = (Spinner) findViewById(R.id.cmbCheckPlanType);
            final Spinner cmbCheckPlanUsage = (Spinner) findViewById(R.id.cmbCheckPlanUsage);
            final Spinner cmbCheckPlanSpeed = (Spinner) findViewById(R.id.cmbCheckPlanSpeed);
            final Spinner cmbCheckPlanBillingCycle = (Spinner) findViewById(R.id.cmbCheckPlanBillingCycle);

            // The listener is detached and the group cleared before the old buttons are removed,
            // so tearing down and rebuilding does not run the cascade for stale buttons.
            rdoGrpName.setOnCheckedChangeListener(null);
            rdoGrpName.clearCheck();
            rdoGrpName.removeAllViews();
            // The weight sum equals the button count and each button has width 0 with weight 1, so
            // the buttons share the row equally; with 3 groups each gets a third.
            rdoGrpName.setWeightSum(groupNameArrayList.size());

            for (int i = 0; i < groupNameArrayList.size(); i++) {
                String groupName = groupNameArrayList.get(i);
                final RadioButton radioButton = (RadioButton) LayoutInflater.from(mCtx).inflate(R.layout.radio_button_plans, null);
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
                // Converts 10 dp to pixels for the current screen density; at a density of 2.0
                // this gives 20 px, applied as the margin on all four sides after truncation to
                // int.
                float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                layoutParams.setMargins((int)dp, (int)dp, (int)dp, (int)dp);
                // The view id is set to the button's index, so checkedId in the listener doubles
                // as the child position passed to getChildAt, and check(0) below selects the first
                // button.
                radioButton.setId(i);
                radioButton.setText(groupName);
                radioButton.setLayoutParams(layoutParams);
                rdoGrpName.addView(radioButton, i);
            }
            rdoGrpName.setVisibility(View.VISIBLE);
            rdoGrpName.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    // A new group invalidates any plan chosen under the previous one.
                    planDetails = null;
                    RadioButton selectedRadioButton = (RadioButton) group.getChildAt(checkedId);
                    mSchemeType = selectedRadioButton.getText().toString();
                    // The query chain starts with the group name alone.
                    final String[] planTypeQueryParam = {mSchemeType};
                    final ArrayList<String> planTypeArrayList = dbHelper.getPlanTypeCheckPlan(planTypeQueryParam);
                    if (planTypeArrayList.size() > 0) {
                        // The old listener is detached before the adapter is swapped, and a new
                        // one is then attached that captures this level's list, so positions
                        // always index the list shown.
                        cmbCheckPlanType.setOnItemSelectedListener(null);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
                                android.R.layout.simple_spinner_item, planTypeArrayList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        cmbCheckPlanType.setAdapter(adapter);
                        cmbCheckPlanType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                planDetails = null;
                                mPlanType = planTypeArrayList.get(position);
                                selectedPlanType = position;
                                // Copies the previous level's values and appends the plan type;
                                // for group "A" and type "B" this gives {"A", "B"}, then usage,
                                // speed and cycle are appended in the same way, ending with five
                                // values in the order the levels were chosen.
                                final String[] usageQueryParam = new String[planTypeQueryParam.length + 1];
                                System.arraycopy(planTypeQueryParam, 0, usageQueryParam, 0, planTypeQueryParam.length);
                                usageQueryParam[planTypeQueryParam.length] = mPlanType;
                                final ArrayList<String> usageArrayList = dbHelper.getUsageNamesCheckPlan(usageQueryParam);

                                // When a level's query returns nothing, the next spinner keeps its
                                // previous adapter and listener and planDetails stays null, so the
                                // enquiry button refuses to proceed.
                                if (usageArrayList.size() > 0) {
                                    cmbCheckPlanUsage.setOnItemSelectedListener(null);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
                                            android.R.layout.simple_spinner_item, usageArrayList);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    cmbCheckPlanUsage.setAdapter(adapter);

                                    cmbCheckPlanUsage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                            planDetails = null;
                                            mUsage = usageArrayList.get(position);
                                            selectedUsage = position;
                                            final String[] speedNameQueryParam = new String[usageQueryParam.length + 1];
                                            System.arraycopy(usageQueryParam, 0, speedNameQueryParam, 0, usageQueryParam.length);
                                            speedNameQueryParam[usageQueryParam.length] = mUsage;
                                            // Speed names are queried with group, plan type and
                                            // usage.
                                            final ArrayList<String> speedNameArrayList = dbHelper.getSpeedNamesCheckPlan(speedNameQueryParam);
                                            if (speedNameArrayList.size() > 0) {
                                                cmbCheckPlanSpeed.setOnItemSelectedListener(null);
                                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
                                                        android.R.layout.simple_spinner_item, speedNameArrayList);
                                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                cmbCheckPlanSpeed.setAdapter(adapter);
                                                cmbCheckPlanSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                                        planDetails = null;
                                                        mSpeedType = speedNameArrayList.get(position);
                                                        selectedSpeedType = position;
                                                        final String[] billingCycleQueryParam = new String[speedNameQueryParam.length + 1];
                                                        System.arraycopy(speedNameQueryParam, 0, billingCycleQueryParam, 0, speedNameQueryParam.length);
                                                        billingCycleQueryParam[speedNameQueryParam.length] = mSpeedType;
                                                        // Billing cycles are queried with group, plan type,
                                                        // usage and speed.
                                                        final ArrayList<String> billingCycleArrayList = dbHelper.getBillingCyclesCheckPlan(billingCycleQueryParam);
                                                        if (billingCycleArrayList.size() > 0) {
                                                            cmbCheckPlanBillingCycle.setOnItemSelectedListener(null);
                                                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
                                                                    android.R.layout.simple_spinner_item, billingCycleArrayList);
                                                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                            cmbCheckPlanBillingCycle.setAdapter(adapter);
                                                            cmbCheckPlanBillingCycle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                                @Override
                                                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                                                    planDetails = null;
                                                                    mBillingCycle = billingCycleArrayList.get(position);
                                                                    selectedBillingCycle = position;
                                                                    // The last level appends the billing cycle to form
                                                                    // the five-value pricing query.
                                                                    final String[] planPricingQueryParam = new String[billingCycleQueryParam.length + 1];
                                                                    System.arraycopy(billingCycleQueryParam, 0, planPricingQueryParam, 0, billingCycleQueryParam.length);
                                                                    planPricingQueryParam[billingCycleQueryParam.length] = mBillingCycle;
                                                                    // The only place planDetails is set; its plan id and
                                                                    // cycle id are what the enquiry button forwards.
                                                                    planDetails = dbHelper.getPlanPricingDetailsCheckPlan(planPricingQueryParam);

                                                                    TextView lblTotalPrice = (TextView) findViewById(R.id.lblTotalPrice);
                                                                    // Shows the plan's product amount formatted through
                                                                    // the str_price_amount string.
                                                                    lblTotalPrice.setText(String.format(getString(R.string.str_price_amount), planDetails.getProductAmount()));

                                                                }

                                                                @Override
                                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                                }
                                                            });

                                                            // Keeps the previously chosen cycle index if it
                                                            // still fits; for example a remembered index 2 with
                                                            // only 2 cycles falls back to 0.
                                                            if (selectedBillingCycle < billingCycleArrayList.size()) {
                                                                cmbCheckPlanBillingCycle.setSelection(selectedBillingCycle);
                                                            } else {
                                                                cmbCheckPlanBillingCycle.setSelection(0);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });

                                                // Same index rule as the billing cycle, applied to
                                                // the rebuilt speed list; the selection is reported
                                                // through the listener attached above, which drives
                                                // the billing-cycle level.
                                                if (selectedSpeedType < speedNameArrayList.size()) {
                                                    cmbCheckPlanSpeed.setSelection(selectedSpeedType);
                                                } else {
                                                    cmbCheckPlanSpeed.setSelection(0);
                                                }
                                            }

                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });

                                    // Same index rule for usage; the reported selection rebuilds
                                    // the speed level beneath it.
                                    if (selectedUsage < usageArrayList.size()) {
                                        cmbCheckPlanUsage.setSelection(selectedUsage);
                                    } else {
                                        cmbCheckPlanUsage.setSelection(0);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                        // Same index rule for plan type; this selection starts the usage, speed
                        // and billing-cycle rebuilds in turn.
                        if (selectedPlanType < planTypeArrayList.size()) {
                            cmbCheckPlanType.setSelection(selectedPlanType);
                        } else {
                            cmbCheckPlanType.setSelection(0);
                        }
                    }
                }
            });
            // Checking id 0 selects the first group and fires the listener attached just above,
            // which starts the whole cascade with default choices.
            rdoGrpName.check(0);
        }
    }
}
