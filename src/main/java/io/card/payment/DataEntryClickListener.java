/*
 * Click handler that holds no state of its own and passes the finishing of data entry to the
 * activity's finishDataEntry method.
 */
package io.card.payment;

import android.view.View;

final class DataEntryClickListener implements View.OnClickListener {

	private DataEntryActivity activity;

	DataEntryClickListener(DataEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finishDataEntry();
	}
}
