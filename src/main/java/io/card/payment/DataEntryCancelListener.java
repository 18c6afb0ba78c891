/*
 * Click handler that sets RESULT_ENTRY_CANCELED, with no result data, before finishing the data
 * entry activity, so that its caller receives that code.
 */
package io.card.payment;

import android.view.View;

final class DataEntryCancelListener implements View.OnClickListener {

	private DataEntryActivity activity;

	DataEntryCancelListener(DataEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.setResult(CardIOActivity.RESULT_ENTRY_CANCELED);
		activity.finish();
	}
}
