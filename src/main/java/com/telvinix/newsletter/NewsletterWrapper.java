package com.telvinix.newsletter;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the newsletter sign-up (node newsletter), loaded when game.xml lists it. The
 * service itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper
 * as it is.
 */
public class NewsletterWrapper extends TelvinixWrapper {
}
