/*
 * Holds the backend's answer to opening a purchase, filled by Gson from the snake_case keys in the
 * SerializedName annotations. Callers check it with throwIfError, which turns the two
 * purchase-specific codes into their own exception types before the base class's checks run. After
 * that check, the getters return the purchase code, the barter choices and their default, the
 * known parents, and the texts for each screen of the flow. A field stays null when the JSON has
 * no key for it.
 */
package com.zaltator;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The backend's answer to CreatePurchaseRequest: the new purchase's code with the barters, known
 * contacts and screen texts of the purchase flow, or only details (and the cancel texts) when no
 * purchase was opened.
 */
class CreatePurchaseResponse extends ZaltatorResponse
{
    /**
     * Answer codes beside ZaltatorResponse's: an earlier notification is still unhandled, or the
     * managed item is already paid for.
     */
    private static final int NOTIFICATION_UNHANDLED_CODE = 7;
    private static final int ALREADY_OWNED_CODE = 8;

    /**
     * Absent from the JSON, and so null, when the backend opened no purchase.
     */
    @SerializedName("purchase_code")
    private String purchaseCode;
    @SerializedName("barter_options")
    private List<BarterOption> barterOptions;
    @SerializedName("default_barter_id")
    private String defaultBarterId;
    /**
     * ContactItems matches a contact picked on the device against these entries by display name to
     * give it a parent id.
     */
    @SerializedName("associated_parents")
    private List<ContactItem> associatedParents;
    @SerializedName("contact_dialog_match_pattern")
    private String contactDialogMatchPattern;
    @SerializedName("download_zaltator_parent_app_text")
    private String downloadZaltatorParentAppText;
    @SerializedName("barters_dialog_metadata")
    private BartersDialogMetadata bartersDialogMetadata;
    @SerializedName("contacts_dialog_metadata")
    private StandardDialogMetadata contactsDialogMetadata;
    @SerializedName("selfie_dialog_metadata")
    private SelfieDialogMetadata selfieDialogMetadata;
    @SerializedName("summary_dialog_metadata")
    private StandardDialogMetadata summaryDialogMetadata;
    @SerializedName("sharing_dialog_metadata")
    private StandardDialogMetadata sharingDialogMetadata;
    @SerializedName("cancel_purchase_dialog_metadata")
    private SimpleDialogMetadata cancelPurchaseDialogMetadata;

    /**
     * One barter the user can offer for the item.
     */
    static class BarterOption
    {
        /**
         * Barters.selectBarter stores this id as the selection, and BartersAdapter shows the title
         * in its row.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("title")
        private String title;

        public final String getId()
        {
            return this.id;
        }

        public final String getTitle()
        {
            return this.title;
        }
    }

    /**
     * Thrown by throwIfError for code 7, with the backend's details as its message.
     */
    public static class NotificationUnhandledException extends GenericBackendException
    {
        public NotificationUnhandledException(String message)
        {
            super(message);
        }
    }

    /**
     * Thrown by throwIfError for code 8, with the backend's details as its message.
     */
    public static class AlreadyOwnedException extends GenericBackendException
    {
        public AlreadyOwnedException(String message)
        {
            super(message);
        }
    }

    @Override
    public void throwIfError() throws GenericBackendException
    {
        // Codes 7 and 8 are tested before super.throwIfError, so they raise these specific
        // exceptions and the base check never sees them. Every other code falls through to the
        // base check.
        if (this.responseCode == NOTIFICATION_UNHANDLED_CODE)
        {
            throw new NotificationUnhandledException(this.responseDetails);
        }
        else if (this.responseCode == ALREADY_OWNED_CODE)
        {
            throw new AlreadyOwnedException(this.responseDetails);
        }
        super.throwIfError();
    }

    /**
     * Public access to the inherited details text, which an answer that opened no purchase still
     * carries.
     */
    public final String getResponseDetails()
    {
        return this.responseDetails;
    }

    /**
     * @return the code of the purchase the backend opened.
     */
    public final String getPurchaseCode()
    {
        return this.purchaseCode;
    }

    /**
     * Together with getDefaultBarterId, this matches the two arguments of the Barters constructor,
     * whose selection starts at the default.
     */
    public final List<BarterOption> getBarterOptions()
    {
        return this.barterOptions;
    }

    public final String getDefaultBarterId()
    {
        return this.defaultBarterId;
    }

    public final List<ContactItem> getAssociatedParents()
    {
        return this.associatedParents;
    }

    public final String getContactDialogMatchPattern()
    {
        return this.contactDialogMatchPattern;
    }

    public final String getDownloadZaltatorParentAppText()
    {
        return this.downloadZaltatorParentAppText;
    }

    public final BartersDialogMetadata getBartersDialogMetadata()
    {
        return this.bartersDialogMetadata;
    }

    public final StandardDialogMetadata getContactsDialogMetadata()
    {
        return this.contactsDialogMetadata;
    }

    public final SelfieDialogMetadata getSelfieDialogMetadata()
    {
        return this.selfieDialogMetadata;
    }

    public final StandardDialogMetadata getSummaryDialogMetadata()
    {
        return this.summaryDialogMetadata;
    }

    public final StandardDialogMetadata getSharingDialogMetadata()
    {
        return this.sharingDialogMetadata;
    }

    public final SimpleDialogMetadata getCancelPurchaseDialogMetadata()
    {
        return this.cancelPurchaseDialogMetadata;
    }
}
