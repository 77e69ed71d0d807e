package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the user's settings (push registration id and OS) to the backend. Answered with a
 * ZaltatorResponse.
 */
class UserSettingsRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("gcm_register_id")
    private final String gcmRegisterId;
    @SerializedName("os")
    private final String os;

    public UserSettingsRequest(String accountId, String packageName, String gcmRegisterId,
                               String os)
    {
        this.accountId = accountId;
        this.packageName = packageName;
        this.gcmRegisterId = gcmRegisterId;
        this.os = os;
    }
}
