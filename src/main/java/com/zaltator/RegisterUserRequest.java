package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * Registers a sender id for the user with the backend. NotificationsEngine sends a handled
 * notification's purchase id this way. Answered with a ZaltatorResponse.
 */
class RegisterUserRequest
{
    @SerializedName("account_id")
    private final String accountId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("sender_id")
    private final String senderId;

    public RegisterUserRequest(String accountId, String packageName, String senderId)
    {
        this.accountId = accountId;
        this.packageName = packageName;
        this.senderId = senderId;
    }
}
