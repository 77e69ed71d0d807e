package com.zaltator;

import java.util.List;

/**
 * The barters the backend offered for a purchase, and the one chosen (the backend's default until
 * the user picks one).
 */
class Barters
{
    private final List<CreatePurchaseResponse.BarterOption> barterOptions;
    private String selectedBarterId = null;

    public Barters(List<CreatePurchaseResponse.BarterOption> barterOptions, String defaultBarterId)
    {
        this.barterOptions = barterOptions;
        this.selectedBarterId = defaultBarterId;
    }

    public final List<CreatePurchaseResponse.BarterOption> getBarterOptions()
    {
        return barterOptions;
    }

    public final String getSelectedBarterId()
    {
        return selectedBarterId;
    }

    public final void selectBarter(int position)
    {
        selectedBarterId = barterOptions.get(position).getId();
    }
}
