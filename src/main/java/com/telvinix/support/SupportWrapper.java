package com.telvinix.support;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the customer support (node support), loaded when game.xml lists it. The service
 * itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper as it is.
 */
public class SupportWrapper extends TelvinixWrapper {
}
