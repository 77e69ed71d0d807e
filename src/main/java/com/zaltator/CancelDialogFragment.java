/*
 * Shows a yes/no confirmation dialog whose message and button labels come from a
 * SimpleDialogMetadata. The texts travel in the fragment's arguments bundle, so they survive
 * re-creation. Button presses are handled by YesClickListener and NoClickListener. A cancel
 * (dismissing the dialog without a button) is reported to a CancelDialogListener found in
 * onActivityCreated.
 */
package com.zaltator;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class CancelDialogFragment extends BaseDialogFragment
{
    public  static final String      LIST_TAG    = "list";
    private static final String      MESSAGE_KEY = "message";
    private static final String      YES_KEY     = "yes";
    private static final String      NO_KEY      = "no";
    /**
     * Passed with a null target in show, so it identifies the request but links to no fragment.
     */
    private static final int         REQUEST_CODE = 145;
    CancelDialogListener listener;
    
    private String getMessage   ()
    {
        return getArguments().getString(MESSAGE_KEY);
    }
    
    private String getYesText   ()
    {
        return getArguments().getString(YES_KEY);
    }
    
    private String getNoText    ()
    {
        return getArguments().getString(NO_KEY);
    }

    /**
     * Arguments are set before show() so that configureBuilder can read them when the dialog is
     * built.
     */
    public static void show(FragmentManager fragmentManager, SimpleDialogMetadata metadata)
    {
        CancelDialogFragment dialogFragment = new CancelDialogFragment();
        
        // With a null target, onActivityCreated can only take the listener from the hosting
        // activity.
        dialogFragment.setTargetFragment (null, REQUEST_CODE);
        
        Bundle args = new Bundle();
        args.putString (MESSAGE_KEY, metadata.getMessage());
        args.putString (YES_KEY,     metadata.getYesText());
        args.putString (NO_KEY,      metadata.getNoText());
        
        dialogFragment.setArguments (args);
        
        dialogFragment.show (fragmentManager, LIST_TAG);
    }

    @Override
    public final Builder configureBuilder (Builder builder)
    {
        // Reads the bundle directly; a key missing from the metadata yields a null message or
        // label.
        builder.setMessage (this.getArguments().getString(MESSAGE_KEY));
        
        builder.setPositiveButton (this.getArguments().getString(YES_KEY), new YesClickListener(this));
        builder.setNegativeButton  (this.getArguments().getString(NO_KEY),  new  NoClickListener(this));
        
        return builder;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        Fragment targetFragment = this.getTargetFragment();
        
        // Prefers the target fragment; falls back to the activity. If neither implements the
        // interface, listener stays null and cancels are not reported.
        if (targetFragment != null && targetFragment instanceof CancelDialogListener)
        {
            listener = (CancelDialogListener) targetFragment;
        }
        else if (this.getActivity() instanceof CancelDialogListener)
        {
            listener =  (CancelDialogListener) this.getActivity();
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Fires only for cancellation, not for the Yes/No buttons, which have their own listeners.
        super.onCancel(dialog);
        
        if (listener != null)
        {
            listener.onCancelDialogDismissed();
        }
    }
}
