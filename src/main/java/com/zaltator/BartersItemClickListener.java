/*
 * Turns a tap on a barter row into the chosen barter, then tells the purchase flow to continue.
 */
package com.zaltator;

import android.view.View;
import android.widget.AdapterView;

/**
 * Picks the clicked barter and moves the flow on.
 */
class BartersItemClickListener implements AdapterView.OnItemClickListener
{
    private final BartersDialogFragment fragment;

    public BartersItemClickListener(BartersDialogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row position indexes the model's barter list, so the list must be in the order the
        // rows show.
        fragment.purchaseModel.getBarters().selectBarter(position);
        PurchaseFlow.onBarterChosen();
    }
}
