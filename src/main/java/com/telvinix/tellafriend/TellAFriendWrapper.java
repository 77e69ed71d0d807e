package com.telvinix.tellafriend;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the tell-a-friend sharing (node tell_a_friend), loaded when game.xml lists it. The
 * service itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper
 * as it is.
 */
public class TellAFriendWrapper extends TelvinixWrapper {
}
