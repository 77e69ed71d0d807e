/*
 * Holds everything PurchaseFlow and its screens share for one purchase. The SKU and developer
 * payload are fixed at construction, and the rest is filled through setters as the flow goes on.
 * The contact picked, and then the target built from it, live in a TargetSelection that is
 * replaced on each new pick. Every field starts null except the cancel dialog's metadata, so a
 * getter called before its setter returns null.
 */
package com.zaltator;

/**
 * The state of one purchase in the "ask someone to buy it" flow: the item, what the backend
 * answered when it created the purchase, and what the user chose on each screen.
 */
final class PurchaseModel
{
    /**
     * The item bought and the code the backend gave its purchase.
     */
    static final class PurchaseInfo
    {
        private final String sku;
        /**
         * Null until the backend has created the purchase. PurchaseFlow.cancel tells the backend
         * of a cancel only when this is set.
         */
        private String purchaseCode = null;

        PurchaseInfo(String sku)
        {
            this.sku = sku;
        }

        public final String getSku()
        {
            return sku;
        }

        public final String getPurchaseCode()
        {
            return purchaseCode;
        }

        public final void setPurchaseCode(String purchaseCode)
        {
            this.purchaseCode = purchaseCode;
        }
    }

    /**
     * The contact chosen to ask, and the target made of it once the way to ask it is chosen.
     */
    static final class TargetSelection
    {
        private final ContactItem contact;
        /**
         * Null until a contact method is chosen. The model's getContactMethod dereferences it, so
         * that call must come only after setTarget.
         */
        private Target target = null;

        TargetSelection(ContactItem contact)
        {
            this.contact = contact;
        }

        public final ContactItem getContact()
        {
            return contact;
        }

        public final Target getTarget()
        {
            return target;
        }

        public final void setTarget(Target target)
        {
            this.target = target;
        }
    }

    private final PurchaseInfo purchaseInfo;
    private final String developerPayload;
    /**
     * Backend text giving why creating the purchase failed. PurchaseFlow uses it as the error
     * message when createPurchase returns false.
     */
    private String responseDetails = null;
    /**
     * This is the only metadata with a default, so a back press made before the backend answers
     * still passes a non-null object to the cancel dialog.
     */
    private SimpleDialogMetadata cancelPurchaseDialogMetadata = new SimpleDialogMetadata();
    private Barters barters = null;
    /**
     * PurchaseFlow.onContactPicked reads the picked contact through this, so it must be set before
     * the contact picker returns.
     */
    private ContactItems contactItems = null;
    private String contactDialogMatchPattern = null;
    private String downloadZaltatorParentAppText = null;
    private BartersDialogMetadata bartersDialogMetadata = null;
    /**
     * Its header titles the contact-method dialog in PurchaseFlow.onContactPicked, so it must be
     * set by then.
     */
    private StandardDialogMetadata contactsDialogMetadata = null;
    private SelfieDialogMetadata selfieDialogMetadata = null;
    private StandardDialogMetadata summaryDialogMetadata = null;
    private StandardDialogMetadata sharingDialogMetadata = null;
    /**
     * Null until a contact is picked. Each selectContact call replaces it, target and all, so
     * picking again clears the previous target.
     */
    private TargetSelection targetSelection = null;
    private String sharingMethod = null;
    private boolean finished = false;

    PurchaseModel(String sku, String developerPayload)
    {
        this.purchaseInfo = new PurchaseInfo(sku);
        this.developerPayload = developerPayload;
    }

    public final PurchaseInfo getPurchaseInfo()
    {
        return purchaseInfo;
    }

    /**
     * Same value as getPurchaseInfo().getSku(). PurchaseFlow passes it as the item id when it
     * creates the purchase.
     */
    public final String getItemId()
    {
        return purchaseInfo.getSku();
    }

    public final String getDeveloperPayload()
    {
        return developerPayload;
    }

    public final String getResponseDetails()
    {
        return responseDetails;
    }

    public final void setResponseDetails(String responseDetails)
    {
        this.responseDetails = responseDetails;
    }

    public final SimpleDialogMetadata getCancelPurchaseDialogMetadata()
    {
        return cancelPurchaseDialogMetadata;
    }

    public final void setCancelPurchaseDialogMetadata(SimpleDialogMetadata cancelPurchaseDialogMetadata)
    {
        this.cancelPurchaseDialogMetadata = cancelPurchaseDialogMetadata;
    }

    public final Barters getBarters()
    {
        return barters;
    }

    public final void setBarters(Barters barters)
    {
        this.barters = barters;
    }

    public final ContactItems getContactItems()
    {
        return contactItems;
    }

    public final void setContactItems(ContactItems contactItems)
    {
        this.contactItems = contactItems;
    }

    public final void setContactDialogMatchPattern(String contactDialogMatchPattern)
    {
        this.contactDialogMatchPattern = contactDialogMatchPattern;
    }

    public final void setDownloadZaltatorParentAppText(String downloadZaltatorParentAppText)
    {
        this.downloadZaltatorParentAppText = downloadZaltatorParentAppText;
    }

    /**
     * The text shared with a phone target: the backend's invitation to the parent app.
     */
    public final String getShareText()
    {
        return downloadZaltatorParentAppText;
    }

    public final BartersDialogMetadata getBartersDialogMetadata()
    {
        return bartersDialogMetadata;
    }

    public final void setBartersDialogMetadata(BartersDialogMetadata bartersDialogMetadata)
    {
        this.bartersDialogMetadata = bartersDialogMetadata;
    }

    public final StandardDialogMetadata getContactsDialogMetadata()
    {
        return contactsDialogMetadata;
    }

    public final void setContactsDialogMetadata(StandardDialogMetadata contactsDialogMetadata)
    {
        this.contactsDialogMetadata = contactsDialogMetadata;
    }

    public final void setSelfieDialogMetadata(SelfieDialogMetadata selfieDialogMetadata)
    {
        this.selfieDialogMetadata = selfieDialogMetadata;
    }

    public final StandardDialogMetadata getSummaryDialogMetadata()
    {
        return summaryDialogMetadata;
    }

    public final void setSummaryDialogMetadata(StandardDialogMetadata summaryDialogMetadata)
    {
        this.summaryDialogMetadata = summaryDialogMetadata;
    }

    public final StandardDialogMetadata getSharingDialogMetadata()
    {
        return sharingDialogMetadata;
    }

    public final void setSharingDialogMetadata(StandardDialogMetadata sharingDialogMetadata)
    {
        this.sharingDialogMetadata = sharingDialogMetadata;
    }

    public final TargetSelection getTargetSelection()
    {
        return targetSelection;
    }

    public final void selectContact(ContactItem contact)
    {
        this.targetSelection = new TargetSelection(contact);
    }

    /**
     * Returns the selection's target, not the contact. It is null before a method is chosen and
     * throws NullPointerException before any contact is picked.
     */
    public final Target getSelectedContact()
    {
        return targetSelection.getTarget();
    }

    /**
     * How the chosen contact is asked: "phone" or "zaltator".
     */
    public final String getContactMethod()
    {
        // Uses Enum.name(), so the text is exactly the constant's declared name, with
        // TargetType.phone giving phone. A missing selection or target throws
        // NullPointerException.
        return targetSelection.getTarget().getType().name();
    }

    public final void setSharingMethod(String sharingMethod)
    {
        this.sharingMethod = sharingMethod;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final void setFinished()
    {
        this.finished = true;
    }
}
