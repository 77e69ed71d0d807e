/*
 * Adapts the barter options to a list. The base ArrayAdapter inflates or reuses an item_list row,
 * and getView then puts each option's title into its list_item_text view.
 */
package com.zaltator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each barter option's title in an item_list row.
 */
class BartersAdapter extends ArrayAdapter<CreatePurchaseResponse.BarterOption>
{
    public BartersAdapter(Context context, List<CreatePurchaseResponse.BarterOption> barterOptions)
    {
        super(context, R.layout.item_list, R.id.list_item_text, barterOptions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base call fills the text with the option's toString(); the next line replaces it
        // with the title.
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.list_item_text)).setText(getItem(position).getTitle());
        return view;
    }
}
