package com.zaltator;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SummaryDialogFragment extends BaseDialogFragment {
	
	private static final String MESSAGE_SENDING_FAILED = "Sending failed.\n" +
			"Please check your internet connection and try again.";

	private FinishPurchaseTask finishPurchaseTask = null;
	
	private TextView headerView = null;

	private TextView messageView = null;

	private Button doneButton = null;

	private ProgressBar progressBar;

	// summary elements that should be toggled during the processing stage:
	private RelativeLayout headerLayout = null;
    private LinearLayout bodyLayout = null;

	public SummaryDialogFragment() {
	}
	
	private void showSuccessState() {
		progressBar.setVisibility(View.GONE);
		headerLayout.setVisibility(View.VISIBLE);
		bodyLayout.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.VISIBLE);
	}
	
	private void showLoadingState() {
		progressBar.setVisibility(View.VISIBLE);
		headerLayout.setVisibility(View.GONE);
		bodyLayout.setVisibility(View.GONE);
		doneButton.setVisibility(View.GONE);
	}
	
	private final class FinishPurchaseTask extends AsyncTask<Void, Void, Void> {
		
		private boolean running = false;
		
		/* (non-Javadoc)
		 * Does NOT update any of the UI components! Everything must be done in {@code onPostExecute(Void)}
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// AsyncTask runs tasks one at a time. A task cancelled at a pause still ends its send,
				// so the task started at the resume finds the purchase finished and sends nothing.
				if (purchaseModel.isFinished()) {
					return null;
				}
				MyLog.info("SummaryDialogFragment: Sending details on purchase to server");
		    	Target aTarget = purchaseModel.getTargetSelection().getTarget();
				if (aTarget.hasDetails()) {
					Communicator.getInstance().sendPurchaseDetails(getActivity(), purchaseModel);
				} else {
					Communicator.getInstance().sendPurchase(getActivity(), purchaseModel);
				}
				purchaseModel.setFinished();
			} catch (Communicator.NoConnectionException noConnectionException) {
				MyLog.error("PurchaseActivity: No internet connection while finishing purchase.");
			} catch (Communicator.CommunicatorException communicatorException) {
				MyLog.error("SummaryDialogFragment: Error while updating server. cause: " +
						Log.getStackTraceString(communicatorException.getCause()));
			} finally {
				running = false;
				MyLog.debug("SummaryDialogFragment: doInBackground finished.");
				// returning here also swallows any other failure
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (!isCancelled()) {
				boolean finishSucceeded = purchaseModel.isFinished();
				MyLog.debug("SummaryDialogFragment: onPostExecute begins. isFinished: " + finishSucceeded);
				if (finishSucceeded) {
					showSuccessState();
				} else {
					PurchaseFlow.showError(MESSAGE_SENDING_FAILED);
				}
				MyLog.debug("SummaryDialogFragment: onPostExecute finished");
			}
		}
		
		@Override
		protected void onPreExecute() {
			running = true;
		}
		
		public boolean isRunning() {
            return running;
        }
		
	}
	
	private void startFinishPurchaseTask() {
		finishPurchaseTask = new FinishPurchaseTask();
		finishPurchaseTask.execute();
	}
	
	private void cancelFinishPurchaseTask() {
		if (finishPurchaseTask != null && finishPurchaseTask.isRunning()) {
			finishPurchaseTask.cancel(false);
			MyLog.debug("SummaryDialogFragment: cancels finishPurchaseTask AsyncTask");
		}
	}
	
	@Override
	protected final void populateViews(View rootView) {
		super.populateViews(rootView);
		
		StandardDialogMetadata metadata = purchaseModel.getSummaryDialogMetadata();

		headerView.setText(metadata.getHeader());
		
		String messageText = metadata.getMessage(); 
		messageView.setText(messageText);
		
		doneButton.setText(metadata.getButtonText());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setScreenName("Summary");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			super.onCreateView(inflater, container, savedInstanceState);

			final View rootView = inflater.inflate(R.layout.summary_screen,
					container, false);

			headerLayout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_summary_header);
			bodyLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_summary_body);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_summary);
			headerView = (TextView) rootView.findViewById(R.id.textView_summary_header);
			messageView = (TextView) rootView.findViewById(R.id.textView_summary_message);
			doneButton = (Button) rootView.findViewById(R.id.button_summary_done);
			doneButton.setOnClickListener(new SummaryDoneClickListener(this));

			populateViews(rootView);
			
			return rootView;
		} catch (Exception e) {
			super.handleException(e);
			return null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		cancelFinishPurchaseTask();

		MyLog.debug("SummaryDialogFragment: onPause was called");
	}

	/* (non-Javadoc)
	 * Starts the async task to send data regarding the completed purchase to the server, unless the purchase is already finished.
	 * The task is canceled if the user pauses the app's UI/presentation layer (hence the app to the background).
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (purchaseModel.isFinished()) {
			// Purchase already finished: show the summary directly.
			MyLog.info("SummaryDialogFragment: onCreateView starts in post-UI mode.");
			showSuccessState();
		} else {
			MyLog.info("SummaryDialogFragment: onCreateView starts in pre-UI mode.");
			// We need to start sending which may take time and in the meanwhile show the "spinner":
			progressBar.setVisibility(View.VISIBLE);
			headerLayout.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);
			startFinishPurchaseTask();
		}
	}

}
