package com.telvinix.pushwoosh;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the Pushwoosh push notifications (node push_woosh), loaded when game.xml lists it.
 * The service itself is not part of this build, so the wrapper keeps every step of
 * TelvinixWrapper as it is.
 */
public class PushWooshWrapper extends TelvinixWrapper {
}
