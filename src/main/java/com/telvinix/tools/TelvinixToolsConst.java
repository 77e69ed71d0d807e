/*
 * String constants, each holding a lowercase key such as "billing" or "twitter_consumer_key",
 * except PLAYPHONE_BILLING, whose value is capitalised. The constants are grouped loosely by
 * topic, and several keys share the same value.
 */
package com.telvinix.tools;

class TelvinixToolsConst
{
    public static final String BILLING = "billing";
    /**
     * Differs from PLAYPHONE_BILLING ("Playphone") only in letter case, so a case-sensitive
     * comparison treats the two as different strings.
     */
    public static final String PLAYPHONE_TAG = "playphone";
    /**
     * Has the same value as OFFERS_NAME, and BILLING_DEBUG equals OFFERS_DEBUG, so each pair is
     * interchangeable as plain strings.
     */
    public static final String BILLING_NAME = "name";
    public static final String BILLING_DEBUG = "debug";
    public static final String ADMOB = "admob";
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String APPLOVIN = "applovin";
    public static final String DFPADMOB = "dfpadmob";
    /**
     * FACEBOOK_LINK and TWITTER_LINK are both "link", and the two *_SENDER constants are both
     * "sender"; the owning section, not the key, tells them apart.
     */
    public static final String FACEBOOK_LINK = "link";
    public static final String TWITTER_LINK = "link";
    public static final String CHARTBOOST = "chartboost";
    public static final String VUNGLE = "vungle";
    public static final String APPS_FLYER = "apps_flyer";
    public static final String FACEBOOK_SENDER = "sender";
    public static final String TWITTER_SENDER = "sender";
    public static final String PLAYPHONE_BILLING = "Playphone";
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    public static final String TWITTER_CONSUMER_KEY = "twitter_consumer_key";
    public static final String TWITTER_CONSUMER_SECRET = "twitter_consumer_secret";
    public static final String MORE_GAMES = "more_games";
    public static final String OFFERS_NAME = "name";
    public static final String OFFERS_DEBUG = "debug";
    public static final String TAPJOY = "tapjoy";
    public static final String FLURRY = "flurry";
    public static final String OFFERS = "offers";
    public static final String RATE_MY_APP = "rate_my_app";
    public static final String LOG_LEVEL = "log_level";
    public static final String ZEERABBIT = "zeerabbit";
    public static final String PUSH_WOOSH = "push_woosh";
    public static final String PUBLIC_KEY = "public_key";
    public static final String TWITTER_HOST = "twitter_host";
    public static final String TWITTER_SCHEME = "twitter_scheme";
    public static final String TELLAFRIEND = "tell_a_friend";
    public static final String NEWSLETTER = "newsletter";
    public static final String WELBEREX_FRAMEWORK = "welberex_framework";
    
}
