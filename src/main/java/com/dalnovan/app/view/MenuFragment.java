/*
 * Shows the signed-in user's display name and username, the unread notification count and the
 * wallet balance in the menu. Views are looked up once in onCreateView. onResume reloads every
 * value from the database each time the fragment returns to the foreground, so the labels reflect
 * changes made elsewhere.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.UserDetail;

public class MenuFragment extends Fragment {

	private View rootView;
	private Context mCtx;
	private DatabaseHelper dbHelper;
	private UserDetail userDetail;
	private TextView lblDisplayName;
	private TextView lbluserId;
	private TextView lblAddToWalletTotalBalance;
	private TextView lblNotificationMenuCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_menu, container, false);

		lblDisplayName = (TextView) rootView.findViewById(R.id.lblDisplayName);
		lbluserId = (TextView) rootView.findViewById(R.id.lblUserId);
		lblNotificationMenuCount = (TextView) rootView
				.findViewById(R.id.lblNotificationMenuCount);
		lblAddToWalletTotalBalance = (TextView) rootView
				.findViewById(R.id.lblAddtoWalletMenuCount);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		mCtx = getActivity();
		dbHelper = DatabaseHelper.getHelper(mCtx);
		// The result is used without a check, so if getUserDetail returns null the next line
		// throws.
		userDetail = dbHelper.getUserDetail();
		lblDisplayName.setText(userDetail.getDisplayName());
		lbluserId.setText(userDetail.getUsername());

		// Read unread notifications count
		int notificationsCount = dbHelper.getUnreadNotificationsCount();
		// A zero or negative count clears the label instead of showing 0.
		if (notificationsCount <= 0) {
			lblNotificationMenuCount.setText("");
		} else {
			lblNotificationMenuCount.setText(String.valueOf(notificationsCount));
		}

		// Display total wallet balance
		String walletAmount = dbHelper.getWalletAmount();
		// The wallet amount string is placed into the str_rs_amount format resource as it is,
		// without being parsed as a number.
		lblAddToWalletTotalBalance.setText(String.format(
				getString(R.string.str_rs_amount), walletAmount));
	}
}
