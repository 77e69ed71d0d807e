/*
 * Shows the sharing step of the purchase flow and prepares an SMS intent addressed to the selected
 * target, prefilled with the share text. onCreateView finds the views, builds the intent, then
 * fills the texts from the sharing metadata. startSharingActivity later launches the intent, and
 * the returned result, whatever its code, hands control back to PurchaseFlow. Building the intent
 * also records in the purchase model which SMS route was chosen.
 */
package com.zaltator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SharingDialogFragment extends BaseDialogFragment {

	/**
	 * Stays null when the target is not a phone, in which case startSharingActivity only logs an
	 * error.
	 */
	Intent sharingIntent = null;

	private TextView headerView = null;

    private TextView messageView = null;

	private Button doneButton = null;

	/**
	 * Lets onActivityResult tell the sharing app's return apart from other results delivered to
	 * this fragment.
	 */
	private static final int REQUEST_CODE_SHARING = 259;
	
	public SharingDialogFragment() {
	}

	/**
	 * Sends an "implicit intent" to an activity that can handle the sharing of information.
	 */
	void startSharingActivity() {
		if (sharingIntent != null) {
			MyLog.info("SharingDialogFragment: start sharing app activity");
			Toast.makeText(this.getActivity(), "Please do not change the link", Toast.LENGTH_LONG).show();
            // noinspection deprecation
            startActivityForResult(sharingIntent, REQUEST_CODE_SHARING);
		} else {
			MyLog.error("SharingDialogFragment: No intent for sharing app activity!");
		}
	}

    /**
     * Returns null for any target type other than phone.
     */
    private Intent createSharingIntent() {
        Intent resultIntent = null;
        Target aTarget = purchaseModel.getTargetSelection().getTarget();
        final TargetType targetType = aTarget.getType();

        if (targetType == TargetType.phone) {
            // SMS sharing intent:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat
                MyLog.debug("SharingDialogFragment: building 'sendto' style intent (kitkat). Target: "
                        + aTarget.getAddress());
                // On KitKat and later, SENDTO with an smsto URI is aimed at the user's default SMS
                // app when one is set.
                Uri smsUri = Uri.parse("smsto:" + aTarget.getAddress());
                resultIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                resultIntent.setData(smsUri);

                final String defSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                if (defSmsPackageName != null) {
                    MyLog.debug("SharingDialogFragment: adding package specific info to intent. SMS app: "
                            + defSmsPackageName);
                    resultIntent.setPackage(defSmsPackageName);
                }
            } else {
                MyLog.debug("SharingDialogFragment: building 'view' style intent. Target: "
                        + aTarget.getAddress());
                resultIntent = new Intent(Intent.ACTION_VIEW);
                resultIntent.setData(Uri.parse("sms:" + aTarget.getAddress()));
                resultIntent.setType("vnd.android-dir/mms-sms");
            }

            // Counts the activities able to handle the intent, and the count decides whether the
            // intent is kept or replaced.
            List<ResolveInfo> candidateActivities = getActivity().getPackageManager()
                    .queryIntentActivities(resultIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            MyLog.debug(String.format("SharingDialogFragment: potential activities: %s", candidateActivities));

            // With no candidates or more than three, the intent is replaced by a plain VIEW on an
            // sms URI with no package or type. The method label records the count and SDK level,
            // so 0 candidates on SDK 19 gives GENERIC:0 (19). One candidate records its package
            // name, and two or three give labels such as SMS:2 (23).
            if ((candidateActivities.size() <= 0) || (candidateActivities.size() > 3)) {
                MyLog.debug("SharingDialogFragment: Building old style intent.");
                // build a generic intent (no activity will be specified):
                resultIntent = new Intent(Intent.ACTION_VIEW);
                resultIntent.setData(Uri.parse("sms:" + aTarget.getAddress()));
                purchaseModel.setSharingMethod(String.format("GENERIC:%s (%s)",
                        candidateActivities.size(), Build.VERSION.SDK_INT));
            } else if (candidateActivities.size() == 1) {
                purchaseModel.setSharingMethod(String.format("%s (%s)",
                        candidateActivities.get(0).activityInfo.packageName, Build.VERSION.SDK_INT));
            } else {
                purchaseModel.setSharingMethod(String.format("SMS:%s (%s)",
                        candidateActivities.size(), Build.VERSION.SDK_INT));
            }

            // The share text is put under both EXTRA_TEXT and sms_body, and the address is also
            // added as an extra, so it reaches apps that read either key.
            resultIntent.putExtra("address", aTarget.getAddress());
            resultIntent.putExtra(Intent.EXTRA_TEXT, purchaseModel.getShareText());
            resultIntent.putExtra("sms_body", purchaseModel.getShareText());
            resultIntent.putExtra("exit_on_sent", true);
        }

        return resultIntent;
    }

	@Override
	protected final void populateViews(View rootView) {
		super.populateViews(rootView);

		StandardDialogMetadata metadata = purchaseModel.getSharingDialogMetadata();

		headerView.setText(metadata.getHeader());

		// The metadata message is a format pattern, and its first placeholder receives the
		// target's display name.
		String messageText = String.format(metadata.getMessage(), 
				purchaseModel.getTargetSelection().getTarget().getDisplayName());
		messageView.setText(messageText);

		doneButton.setText(metadata.getButtonText());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setScreenName("Sharing");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			super.onCreateView(inflater, container, savedInstanceState);

			final View rootView = inflater.inflate(R.layout.sharing_screen,
					container, false);

			headerView = (TextView) rootView.findViewById(R.id.textView_sharing_header);
			messageView = (TextView) rootView.findViewById(R.id.textView_sharing_message);
			doneButton = (Button) rootView.findViewById(R.id.button_sharing_done);
			doneButton.setOnClickListener(new SharingDoneClickListener(this));

            // The intent is built here, after the view lookups, so a failure while building it is
            // also caught below and reported through handleException.
            sharingIntent = createSharingIntent();

            populateViews(rootView);

			return rootView;
		} catch (Exception e) {
			// The base class handles the error, and no view is returned.
			super.handleException(e);
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is not checked, so backing out of the SMS app also counts as done.
		if (requestCode == REQUEST_CODE_SHARING) {
			MyLog.info("SharingDialogFragment: result was received from 'Sharing app' activity.");
			PurchaseFlow.onSharingDone();
		}
	}
}
