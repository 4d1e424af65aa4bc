/*
 * Lists saved payment cards, one row per bin record, each with a formatted bank-and-card-type
 * label and a masked card number built from the first six digits of the bin. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.dalnovan.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.model.BinDetailsModel;

import java.util.ArrayList;

public class SavedCardListAdapter extends BaseAdapter {

	public class ViewHolder {
		TextView lblBankCardType;
		TextView lblCardNumber;
	}

	private Context context;
	/**
	 * Static, so it is shared by every instance of the adapter; each constructor call replaces it
	 * with the inflater from its own context.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<BinDetailsModel> savedCardsArrayList;

	public SavedCardListAdapter(Context context,
			ArrayList<BinDetailsModel> savedCardsArrayList) {
		this.context = context;
		this.savedCardsArrayList = savedCardsArrayList;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return savedCardsArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View viewObj = convertView;
		ViewHolder viewHolderObj;
		if (viewObj == null) {
			viewObj = inflater.inflate(R.layout.row_saved_cards_list, null);
			viewHolderObj = new ViewHolder();
			viewHolderObj.lblBankCardType = (TextView) viewObj
					.findViewById(R.id.lblBankCardType);
			viewHolderObj.lblCardNumber = (TextView) viewObj
					.findViewById(R.id.lblCardNumber);
			viewObj.setTag(viewHolderObj);
		} else {
			viewHolderObj = (ViewHolder) viewObj.getTag();
		}

		viewHolderObj.lblBankCardType
				.setText(String.format(
						context.getString(R.string.str_bank_card_type_card),
						savedCardsArrayList.get(position).getBankName(),
						savedCardsArrayList.get(position).getCardType()));
		// The bin must hold at least six characters, or the substring calls below throw; anything
		// after the sixth is ignored.
		String cardFirstSixDigits = savedCardsArrayList.get(position)
				.getCardBin();
		// Splits the bin into four and two digits and pads the rest with X, so "123456" becomes
		// "1234-56XX-XXXX-XXXX".
		viewHolderObj.lblCardNumber.setText(String.format(
				"%1$s-%2$sXX-XXXX-XXXX", cardFirstSixDigits.substring(0, 4),
				cardFirstSixDigits.substring(4, 6)));

		return viewObj;
	}

}
