package com.telvinix.integrationactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welberex.FF3AmericanPie.R;

/**
 * Shows the terms and privacy screen until the user accepts it once. Acceptance is stored in
 * SharedPreferences.
 */
public class TermsPrivacyAgreeActivity extends Activity {
    private static final String TERMS_PRIVACY_AGREED_ID = "TermsPrivacyAgreed";
    private static final int REQUEST_TERMS_POLICY_AGREE = 100;
    private static Intent mAgreeIntent;
    private static OnAgreedCallback mAgreedCallback;

    public interface OnAgreedCallback {

	public void agreed();

    }

    /**
     * If user has not yet accepted agreement, then run Terms-And-Conditions
     * activity to let user read and accept Terms Conditions and Privacy
     * Policies. agreed() of onAgreedCallback is invoked when user accept terms
     * and conditions.
     * 
     * @param activity calling activity
     * @param agreedCallback callback handler on agreed event
     */
    public static void ShowIfNotAgreed(Activity activity, OnAgreedCallback agreedCallback) {
	// The same string names both the preferences file and the key.
	SharedPreferences prefs = activity.getSharedPreferences(TERMS_PRIVACY_AGREED_ID, MODE_PRIVATE);
	boolean agreed = prefs.getBoolean(TERMS_PRIVACY_AGREED_ID, false);
	if (agreed) {
	    if (agreedCallback != null) 
		agreedCallback.agreed();
	    return;
	}
	// if Terms-Conditions-Privacy-Agree hasn't launched (ok pressed) then launch it
	mAgreedCallback = agreedCallback;
	mAgreeIntent = new Intent( activity, TermsPrivacyAgreeActivity.class);
	activity.startActivityForResult(mAgreeIntent, REQUEST_TERMS_POLICY_AGREE);
    }

    /**
     * If onActivityResult event is from this activity code -
     * REQUEST_TERMS_POLICY_AGREE, then update preferences and notify agreed
     * event by onAgreedCallback if needed.
     * 
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	// Nothing is pending, so results are not ours.
	if (mAgreeIntent == null)
	    return;

	if (requestCode == REQUEST_TERMS_POLICY_AGREE) {
	    // Any result other than OK, such as the cancel from a back press, closes the calling
	    // activity.
	    if (resultCode == RESULT_OK) {
		// commit writes synchronously, so the flag is stored before the callback runs.
		activity.getSharedPreferences(TERMS_PRIVACY_AGREED_ID, MODE_PRIVATE).edit()
		.putBoolean(TERMS_PRIVACY_AGREED_ID, true)
		.commit();

		if (mAgreedCallback != null)
		    mAgreedCallback.agreed();
	    } else {
		activity.finish();
	    }

	    mAgreeIntent = null;
	    mAgreedCallback = null;
	}
    }

    /**
     * Shows the agreement screen without a title bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.terms_privacy_policies);
	((TextView) this.findViewById(R.id.tpa_message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onSignUp(View view) {
	// This is the only place that returns RESULT_OK.
	setResult(RESULT_OK);
	finish();
    }

}
