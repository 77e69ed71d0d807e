package com.zaltator;

import android.view.View;

/**
 * Moves the flow on from the summary.
 */
class SummaryDoneClickListener implements View.OnClickListener {

	public SummaryDoneClickListener(SummaryDialogFragment fragment) {
	}

	@Override
	public void onClick(View view) {
		PurchaseFlow.onSummaryDone();
	}
}
