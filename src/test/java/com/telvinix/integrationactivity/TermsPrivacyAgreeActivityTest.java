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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The terms screen as the game activity shows it; its results reach the caller's onActivityResult.
 * The game activity is never destroyed: its onDestroy ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsPrivacyAgreeActivityTest {
	private IntegrationActivity mCaller;
	private int mAgreed;
	private final TermsPrivacyAgreeActivity.OnAgreedCallback mCallback = new TermsPrivacyAgreeActivity.OnAgreedCallback() {
		@Override
		public void agreed() {
			mAgreed++;
		}
	};

	@Before
	public void setUp() {
		mCaller = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
	}

	/** Shows the terms, lets the user accept or back out and hands the result to the caller. */
	private void showAndAnswer(boolean accept) {
		TermsPrivacyAgreeActivity.ShowIfNotAgreed(mCaller, mCallback);
		Intent shown = shadowOf(mCaller).getNextStartedActivity();
		assertEquals(TermsPrivacyAgreeActivity.class.getName(), shown.getComponent().getClassName());

		TermsPrivacyAgreeActivity terms = Robolectric.buildActivity(TermsPrivacyAgreeActivity.class, shown).setup().get();
		TextView message = (TextView) terms.findViewById(R.id.tpa_message);
		assertEquals(2, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
		if (accept) {
			((ViewGroup) message.getParent()).getChildAt(1).performClick();
		} else {
			terms.onBackPressed();
		}
		assertTrue(terms.isFinishing());
		ShadowActivity shadowTerms = shadowOf(terms);
		shadowOf(mCaller).receiveResult(shown, shadowTerms.getResultCode(), shadowTerms.getResultIntent());
	}

	@Test
	public void acceptingIsStoredAndCalledBack() {
		showAndAnswer(true);
		assertEquals(1, mAgreed);
		assertFalse(mCaller.isFinishing());

		TermsPrivacyAgreeActivity.ShowIfNotAgreed(mCaller, mCallback);

		assertEquals(2, mAgreed);
		assertNull(shadowOf(mCaller).getNextStartedActivity());
	}

	@Test
	public void backingOutFinishesTheCaller() {
		showAndAnswer(false);

		assertEquals(0, mAgreed);
		assertTrue(mCaller.isFinishing());
	}
}
