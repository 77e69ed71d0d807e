package com.telvinix.ratemyapp;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the rate-this-app prompt (node rate_my_app), loaded when game.xml lists it. The
 * service itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper
 * as it is.
 */
public class RateMyApp extends TelvinixWrapper {
}
