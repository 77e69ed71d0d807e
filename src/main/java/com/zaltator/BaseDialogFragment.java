package com.zaltator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Base of the purchase flow's screens and dialogs. Shown with show(), a screen is the alert dialog
 * its configureBuilder sets up; placed in the flow's container, it is the view of onCreateView.
 */
abstract class BaseDialogFragment extends DialogFragment
{
    private static final String ERROR_MESSAGE = "Something went wrong.\nPlease try again later.";

    /**
     * The flow's one state, the purchase model.
     */
    protected final PurchaseModel purchaseModel = PurchaseFlow.getPurchaseModel();

    private String screenName = null;

    /**
     * An AlertDialog.Builder that also takes a list adapter as its items.
     */
    public static class Builder extends AlertDialog.Builder
    {
        public Builder(Context context)
        {
            super(context);
        }

        public Builder setItems(ListAdapter adapter, DialogInterface.OnClickListener listener)
        {
            setAdapter(adapter, listener);
            return this;
        }
    }

    public Builder configureBuilder(Builder builder)
    {
        return builder;
    }

    protected void populateViews(View rootView)
    {
    }

    /**
     * Names the screen in its view event; call before onCreate.
     */
    protected final void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    protected final void handleException(Exception e)
    {
        MyLog.error("BaseDialogFragment: " + screenName + " failed: " + Log.getStackTraceString(e));
        PurchaseFlow.showError(ERROR_MESSAGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && screenName != null)
        {
            Communicator.getInstance().sendAnalyticsQuery(EventFactory.createEvent(getActivity(), "ScreenView_" + screenName));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return configureBuilder(new Builder(getActivity())).create();
    }
}
