package com.telvinix.integrationactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welberex.FF3AmericanPie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The terms screen as the game activity shows it at each start until accepted; its results reach
 * the game activity's onActivityResult. The game activity is never destroyed: its onDestroy ends the
 * process.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsPrivacyAgreeActivityTest {
	/** Starts the game, lets the user accept its terms screen or back out and hands the result to it. */
	private static IntegrationActivity startAndAnswer(boolean accept) {
		IntegrationActivity game = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
		Intent shown = shadowOf(game).getNextStartedActivity();
		assertEquals(TermsPrivacyAgreeActivity.class.getName(), shown.getComponent().getClassName());

		TermsPrivacyAgreeActivity terms = Robolectric.buildActivity(TermsPrivacyAgreeActivity.class, shown).setup().get();
		TextView message = terms.findViewById(R.id.tpa_message);
		assertEquals(2, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		if (accept) {
			((ViewGroup) message.getParent()).getChildAt(1).performClick();
		} else {
			terms.onBackPressed();
		}
		assertTrue(terms.isFinishing());
		ShadowActivity shadowTerms = shadowOf(terms);
		shadowOf(game).receiveResult(shown, shadowTerms.getResultCode(), shadowTerms.getResultIntent());
		return game;
	}

	@Test
	public void acceptingIsStoredAndTheNextStartShowsNothing() {
		assertFalse(startAndAnswer(true).isFinishing());

		IntegrationActivity next = Robolectric.buildActivity(IntegrationActivity.class).setup().get();

		assertNull(shadowOf(next).getNextStartedActivity());
		assertFalse(next.isFinishing());
	}

	@Test
	public void backingOutFinishesTheGameActivity() {
		assertTrue(startAndAnswer(false).isFinishing());
	}
}
