package com.zaltator;

/**
 * A query to the analytics endpoint. Its base URL and project token are settings: the manifest
 * meta-data zaltator_analytics_url and zaltator_analytics_token.
 */
abstract class MixpanelQuery {

    static final String ANALYTICS_URL_KEY = "zaltator_analytics_url";
    static final String ANALYTICS_TOKEN_KEY = "zaltator_analytics_token";

    /**
     * @return the analytics project token.
     */
    protected final String getToken() {
        return AppUtils.getMetaDataString(ZaltatorManager.getInstance().getAppContext(), ANALYTICS_TOKEN_KEY);
    }

    /**
     * @return the analytics base URL; subclasses add their path and data.
     */
    public String buildUrl() {
        return AppUtils.getMetaDataString(ZaltatorManager.getInstance().getAppContext(), ANALYTICS_URL_KEY);
    }
}
