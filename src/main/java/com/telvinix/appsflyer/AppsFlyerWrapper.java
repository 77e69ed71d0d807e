package com.telvinix.appsflyer;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the AppsFlyer install tracking (node apps_flyer), loaded when game.xml lists it.
 * The service itself is not part of this build, so the wrapper keeps every step of
 * TelvinixWrapper as it is.
 */
public class AppsFlyerWrapper extends TelvinixWrapper {
}
