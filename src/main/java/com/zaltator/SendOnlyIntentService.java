/*
 * Runs network calls off the main thread with no reply to the caller. An upload intent reads a
 * photo file and posts its bytes to the given URL together with the purchase id, and a cancel
 * intent sends the purchase id with a cancel reason. The IntentService worker handles intents one
 * at a time, and a failure is only logged.
 */
package com.zaltator;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SendOnlyIntentService extends IntentService {
	
	public static final String ACTION_UPLOAD = "com.zaltator.intent.ACTION.UPLOAD";
	public static final String ACTION_CANCEL = "com.zaltator.intent.ACTION.CANCEL";
	
	// For ACTION_UPLOAD; EXTRA_PURCHASE_ID is used by ACTION_CANCEL as well
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_UPLOAD_URL = "upload_url";
    public static final String EXTRA_PURCHASE_ID = "purchase_id";
    
    // For ACTION_CANCEL
    public static final String EXTRA_CANCEL_REASON = "cancel_reason";
    

	public SendOnlyIntentService() {
		super("UploaderIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent whose action matches neither constant is ignored.
		String action = intent.getAction();
		if (ACTION_UPLOAD.equals(action)) {
			String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
			String uploadUrl = intent.getStringExtra(EXTRA_UPLOAD_URL);
			String purchaseIdStr = intent.getStringExtra(EXTRA_PURCHASE_ID);
			byte[] photoData = AppUtils.readFileBytes(filePath);
			// If the file could not be read this is null, and the upload is skipped without this
			// method logging anything.
			if (photoData != null) {
				try {
					Communicator.getInstance().uploadSelfie(getPackageName(), uploadUrl, purchaseIdStr, photoData);
					MyLog.info("SendOnlyIntentService: selfie uploaded.");
				} catch (Exception unexpectedException) {
					MyLog.error("SendOnlyIntentService: Error occurred while uploading photo: " + 
							Log.getStackTraceString(unexpectedException));
				}
			}
		} else if (ACTION_CANCEL.equals(action)) {
			String purchaseIdStr = intent.getStringExtra(EXTRA_PURCHASE_ID);
			String cancelReasonStr = intent.getStringExtra(EXTRA_CANCEL_REASON);
			Communicator aCommunicator = Communicator.getInstance();
			try {
				aCommunicator.sendUserSettings(this, purchaseIdStr, cancelReasonStr);
				MyLog.info("SendOnlyIntentService: purchase canceled.");
			} catch (Exception unexpectedException) {
				MyLog.error("SendOnlyIntentService: Error occurred while canceling purchase: " + 
						Log.getStackTraceString(unexpectedException));
			}
		}
	}
}
