package com.zaltator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Texts of a screen with a header, a message and one button, as the backend sends them.
 */
class StandardDialogMetadata
{
    @SerializedName("header") @Expose
    private String header = null;
    @SerializedName("message") @Expose
    private String message = null;
    @SerializedName("button") @Expose
    private String buttonText = null;

    public final String getHeader()
    {
        return header;
    }

    /**
     * May hold a %s for the target's display name.
     */
    public final String getMessage()
    {
        return message;
    }

    public final String getButtonText()
    {
        return buttonText;
    }
}
