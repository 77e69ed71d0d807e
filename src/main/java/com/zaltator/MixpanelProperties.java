package com.zaltator;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The properties sent with analytics queries: the device's distinct id, the host application and
 * the SDK version.
 */
class MixpanelProperties {

    @Expose
    @SerializedName("distinct_id")
    private String distinctId;

    @Expose
    @SerializedName("package_name")
    private String packageName;

    @Expose
    @SerializedName("sdk_version")
    private int sdkVersion;

    public MixpanelProperties(Context context) {
        this.distinctId = EventFactory.getDistinctId(context);
        this.packageName = context.getPackageName();
        this.sdkVersion = ZaltatorManager.ZALTATOR_SDK_VERSION;
    }

    public final void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }
}
