package com.telvinix.playservices;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the Google Play game services (node playservices), loaded when game.xml lists it.
 * The service itself is not part of this build, so the wrapper keeps every step of
 * TelvinixWrapper as it is.
 */
public class PlayServicesWrapper extends TelvinixWrapper {
}
