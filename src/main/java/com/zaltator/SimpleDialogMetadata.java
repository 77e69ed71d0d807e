package com.zaltator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Texts of a yes/no question. The defaults stand until the backend sends its own.
 */
class SimpleDialogMetadata
{
    @SerializedName("message") @Expose
    private String message = "Do you want to cancel this purchase?";
    @SerializedName("yes") @Expose
    private String yesText = "Yes";
    @SerializedName("no") @Expose
    private String noText = "No";

    public final String getMessage()
    {
        return message;
    }

    public final String getYesText()
    {
        return yesText;
    }

    public final String getNoText()
    {
        return noText;
    }
}
