package com.zaltator;

import android.view.View;

/**
 * Base of the screens that configure their own view.
 */
abstract class BasePurchaseDialogFragment extends BaseDialogFragment
{
    protected void configureView(View view)
    {
    }
}
