package com.zaltator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Texts of the barters screen, as the backend sends them.
 */
class BartersDialogMetadata
{
    @SerializedName("header") @Expose
    private String headerText = null;

    public final String getHeaderText()
    {
        return headerText;
    }
}
