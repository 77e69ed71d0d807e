package com.telvinix.flurry;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the Flurry analytics (node flurry), loaded when game.xml lists it. The service
 * itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper as it is.
 */
public class FlurryAgentWrapper extends TelvinixWrapper {
}
