package com.telvinix.alawarmarketing;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the publisher's own marketing (node welberex_marketing), loaded when game.xml lists
 * it. The service itself is not part of this build, so the wrapper keeps every step of
 * TelvinixWrapper as it is.
 */
public class WelberexMarketingWrapper extends TelvinixWrapper {
}
