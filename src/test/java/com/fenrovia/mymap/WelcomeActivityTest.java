package com.fenrovia.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private WelcomeActivity launch() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The terms dialog is posted, so the looper runs before it is read.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	@Test
	public void termsShowOnceAndAgreeGoesOnToTheMap() {
		WelcomeActivity first = launch();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		// Nothing starts while the terms are unanswered.
		assertNull(shadowOf(first).getNextStartedActivity());

		// The negative button agrees.
		terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The flag lives in the activity's own private preferences, which persist for the second
		// launch.
		assertTrue(first.getPreferences(0).getBoolean("read_claim", false));
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());

		// Cleared so that only dialogs from the second launch count.
		ShadowAlertDialog.reset();
		WelcomeActivity second = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MainActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disagreeFinishesWithoutStoringTheFlag() {
		WelcomeActivity activity = launch();
		// The positive button declines.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertFalse(activity.getPreferences(0).getBoolean("read_claim", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
