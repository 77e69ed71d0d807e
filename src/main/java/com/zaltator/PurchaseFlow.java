package com.zaltator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Leads one purchase through its screens, in this order: the backend creates the purchase, the
 * user picks a barter, then a contact and how to ask it, the summary sends the purchase, and a phone
 * target is asked by sharing. The purchase model is the flow's one state; its screens take it
 * from here.
 */
final class PurchaseFlow
{
    private static final String NO_CONNECTION_MESSAGE = "No internet connection.\nPlease check your connection and try again.";
    private static final String UNAVAILABLE_MESSAGE = "Zaltator service is temporarily unavailable.\nPlease try again later.";
    private static final String CANCEL_REASON = "user_canceled";
    static final int REQUEST_CODE_CONTACT = 146;

    private static PurchaseActivity activity = null;
    private static PurchaseModel purchaseModel = null;

    /**
     * Creates the purchase on the backend, then shows the barters, or the error, unless the user
     * left meanwhile.
     */
    private static final class CreatePurchaseTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            String error = UNAVAILABLE_MESSAGE;
            try
            {
                if (Communicator.getInstance().createPurchase(activity, purchaseModel, purchaseModel.getItemId()))
                {
                    error = null;
                }
                else
                {
                    error = purchaseModel.getResponseDetails();
                }
            }
            catch (Communicator.NoConnectionException e)
            {
                error = NO_CONNECTION_MESSAGE;
            }
            catch (ZaltatorResponse.GenericBackendException e)
            {
                // already owned, or an earlier answer still waits: the backend says which
                error = e.getDetails();
            }
            catch (Exception e)
            {
                MyLog.error("PurchaseFlow: creating the purchase failed: " + Log.getStackTraceString(e));
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error)
        {
            if (activity.isFinishing())
            {
                return;
            }
            if (error == null)
            {
                showScreen(new BartersDialogFragment());
            }
            else
            {
                showError(error);
            }
        }
    }

    static void start(PurchaseActivity purchaseActivity, PurchaseModel model)
    {
        activity = purchaseActivity;
        purchaseModel = model;
        new CreatePurchaseTask().execute();
    }

    /**
     * Keeps the flow on a recreated purchase activity.
     */
    static void setActivity(PurchaseActivity purchaseActivity)
    {
        activity = purchaseActivity;
    }

    static PurchaseModel getPurchaseModel()
    {
        return purchaseModel;
    }

    private static void showScreen(Fragment screen)
    {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();
    }

    /**
     * Lets the user pick the contact to ask from the device's contacts; onContactPicked follows.
     */
    static void onBarterChosen()
    {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                REQUEST_CODE_CONTACT);
    }

    /**
     * Asks which of the picked contact's ways to use; onContactMethodChosen follows.
     */
    static void onContactPicked(Uri contactUri)
    {
        ContactItem contact = purchaseModel.getContactItems().readContact(activity.getContentResolver(),
                contactUri.getLastPathSegment());
        if (contact == null)
        {
            MyLog.info("PurchaseFlow: the picked contact has no phone number.");
            return;
        }
        purchaseModel.selectContact(contact);
        ContactMethodChooseDialogFragment.show(activity.getSupportFragmentManager(), null, contact,
                purchaseModel.getContactsDialogMetadata().getHeader(), ContactItems.getMethods(contact));
    }

    static void onContactMethodChosen(String method)
    {
        PurchaseModel.TargetSelection selection = purchaseModel.getTargetSelection();
        if (ContactItems.ZALTATOR_METHOD.equals(method))
        {
            selection.setTarget(Target.fromContactItem(selection.getContact()));
        }
        else
        {
            selection.setTarget(Target.fromContactItemWithId(selection.getContact(), method));
        }
        showScreen(new SummaryDialogFragment());
    }

    /**
     * After the summary, a phone target is asked by sharing; a Zaltator target already has the
     * purchase.
     */
    static void onSummaryDone()
    {
        if (purchaseModel.getTargetSelection().getTarget().getType() == TargetType.phone)
        {
            showScreen(new SharingDialogFragment());
        }
        else
        {
            finish(Activity.RESULT_OK);
        }
    }

    static void onSharingDone()
    {
        finish(Activity.RESULT_OK);
    }

    /**
     * Shows the message; closing it ends the flow.
     */
    static void showError(String message)
    {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish(Activity.RESULT_CANCELED);
                    }
                }).show();
    }

    /**
     * Ends the flow at the user's wish, telling the backend when the purchase was created.
     */
    static void cancel()
    {
        String purchaseCode = purchaseModel.getPurchaseInfo().getPurchaseCode();
        if (purchaseCode != null)
        {
            Intent intent = new Intent(activity, SendOnlyIntentService.class);
            intent.setAction(SendOnlyIntentService.ACTION_CANCEL);
            intent.putExtra(SendOnlyIntentService.EXTRA_PURCHASE_ID, purchaseCode);
            intent.putExtra(SendOnlyIntentService.EXTRA_CANCEL_REASON, CANCEL_REASON);
            activity.startService(intent);
        }
        finish(Activity.RESULT_CANCELED);
    }

    /**
     * A purchase that was sent returns BILLING_RESPONSE_RESULT_ZALTATOR_OK.
     */
    private static void finish(int resultCode)
    {
        Intent data = new Intent();
        if (resultCode == Activity.RESULT_OK)
        {
            data.putExtra(ZaltatorManager.RESPONSE_CODE, ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_OK);
        }
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
