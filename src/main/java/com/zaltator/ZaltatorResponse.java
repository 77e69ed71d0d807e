/*
 * Carries a backend reply's numeric code and detail text, filled from the JSON keys
 * "response_code" and "response_details", and lets callers turn an error code into a checked
 * exception through throwIfError.
 */
package com.zaltator;

import com.google.gson.annotations.SerializedName;

/**
 * A generic backend response class.
 */
class ZaltatorResponse
{
    private static final int OK_CODE = 0;
    private static final int BACKEND_ERROR_CODE = 5;
    private static final int BACKEND_FAILURE_CODE = 6;
    @SerializedName("response_code")
    protected int responseCode;
    @SerializedName("response_details")
    protected String responseDetails;

    public static class GenericBackendException extends Exception
    {
        private static final long VERSION_UID = 57L;
        private String details = null;

        public GenericBackendException(String message)
        {
            super(message);
            // Keeping the message in details lets getDetails return it; the cause-only constructor
            // leaves details null.
            this.details = message;
        }

        private GenericBackendException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
            this.details = detailMessage;
        }

        private GenericBackendException(Throwable throwable)
        {
            super(throwable);
        }

        public final String getDetails()
        {
            return this.details;
        }
    }

    private int getResponseCode()
    {
        return this.responseCode;
    }

    private String getResponseDetails()
    {
        return this.responseDetails;
    }

    /**
     * Codes 5 and 6 throw, carrying responseDetails as both message and details; 0 and every other
     * code return normally.
     */
    public void throwIfError() throws GenericBackendException
    {
        if (this.responseCode == BACKEND_ERROR_CODE || this.responseCode == BACKEND_FAILURE_CODE)
        {
            throw new GenericBackendException(this.responseDetails);
        }
    }
}
