package com.zaltator;

import android.view.View;

/**
 * Starts the sharing app with the sharing screen's intent.
 */
class SharingDoneClickListener implements View.OnClickListener {

	private final SharingDialogFragment fragment;

	public SharingDoneClickListener(SharingDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.startSharingActivity();
	}
}
