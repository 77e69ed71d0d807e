package com.zaltator;

import android.view.View;

/**
 * Base of the screens that work on the purchase model under its own name.
 */
abstract class BasePurchaseDialogFragment extends BaseDialogFragment
{
    protected final PurchaseModel purchaseModel = MetadataFactory;

    protected void configureView(View view)
    {
    }
}
