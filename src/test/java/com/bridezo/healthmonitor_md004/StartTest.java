/*
 * Checks the splash activity Preface. It replaces the saved language with English in both the
 * settings and the locale, and picks the orientation from the screen's aspect. After about one
 * second it starts LoginActivity and finishes. Leaving it before the delay must start nothing.
 * mNext is a field because the wait lambda cannot assign a local.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Intent mNext;

	/** A 1024x768 screen (aspect 1.33) is shown in landscape; the saved language is replaced by English. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-mdpi")
	public void prefaceSetsEnglishAndOrientationThenOpensLogin() {
		// commit rather than apply, so the value is on disk before Preface reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("globalInfo", Context.MODE_PRIVATE)
				.edit().putInt("language", 2).commit();

		long start = System.currentTimeMillis();
		Preface preface = Robolectric.buildActivity(Preface.class).setup().get();

		assertEquals(Locale.ENGLISH, Locale.getDefault());
		assertEquals(Locale.ENGLISH, preface.getResources().getConfiguration().locale);
		// The saved 2 becomes 1, the value stored for English.
		assertEquals(1, preface.getSharedPreferences("globalInfo", Context.MODE_PRIVATE).getInt("language", -1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preface.getRequestedOrientation());

		// getNextStartedActivity takes the intent off the queue, so the lambda keeps it in mNext
		// for the checks below.
		Harness.waitFor("LoginActivity", () -> (mNext = shadowOf(preface).getNextStartedActivity()) != null, 10000);
		// 950 ms leaves 50 ms slack under the one-second delay.
		assertTrue("opened after about 1 s", System.currentTimeMillis() - start >= 950);
		assertEquals(LoginActivity.class.getName(), mNext.getComponent().getClassName());
		assertTrue(preface.isFinishing());
	}

	@Test
	public void aSplashScreenLeftBeforeTheDelayOpensNoLogin() {
		ActivityController<Preface> controller = Robolectric.buildActivity(Preface.class).setup();
		// Back and a full teardown before the delay; runFor(1500) then lets the delay pass, so any
		// pending start would have happened.
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		Harness.runFor(1500);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** A 1280x800 screen (aspect 1.6) is shown in portrait. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void prefaceShowsAWideScreenInPortrait() {
		Preface preface = Robolectric.buildActivity(Preface.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preface.getRequestedOrientation());
	}
}
