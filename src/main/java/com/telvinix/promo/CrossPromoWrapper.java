package com.telvinix.promo;

import com.telvinix.tools.TelvinixWrapper;

/**
 * Wrapper of the cross promotion (node cross_promo), loaded when game.xml lists it. The service
 * itself is not part of this build, so the wrapper keeps every step of TelvinixWrapper as it is.
 */
public class CrossPromoWrapper extends TelvinixWrapper {
}
