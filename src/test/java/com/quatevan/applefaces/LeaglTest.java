/*
 * Checks the terms screen. Its web view loads the app_leagl string, agreeing stores true and opens
 * the camera, and disagreeing or pressing back shows the exit prompt from
 * cCommonUtil.logoutAlerter. The choice is kept in the app's preferences, so each test sets or
 * reads it through the shared application object.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.quatevan.applefaces.classes.cGlobalVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeaglTest {
	private final cGlobalVariable global = (cGlobalVariable) Platform.app();

	@Test
	public void agreeStoresChoiceAndOpensCamera() throws Exception {
		Leagl leagl = Robolectric.buildActivity(Leagl.class).setup().get();
		assertEquals(leagl.getString(R.string.app_leagl), shadowOf((WebView) leagl.findViewById(R.id.wv_leagl)).getLastLoadedUrl());
		leagl.findViewById(R.id.btn_agree).performClick();
		assertTrue(global.getLeaglStatus());
		assertEquals(CameraPreview.class.getName(), Platform.nextStartedActivity(0).getComponent().getClassName());
		assertTrue(leagl.isFinishing());
	}

	@Test
	public void disagreeStoresChoiceAndOpensExitPrompt() {
		// The choice starts as true, so reading false after the click proves that disagreeing
		// wrote it.
		global.setLeaglStatus(true);
		Leagl leagl = Robolectric.buildActivity(Leagl.class).setup().get();
		leagl.findViewById(R.id.btn_disagree).performClick();
		assertFalse(global.getLeaglStatus());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(leagl.getString(R.string.msg_logout_confirmation), shadowOf(prompt).getMessage());
		// The prompt alone does not close the screen.
		assertFalse(leagl.isFinishing());
	}

	@Test
	public void backOpensExitPromptWhoseConfirmClosesAndCancelKeeps() {
		Leagl leagl = Robolectric.buildActivity(Leagl.class).setup().get();
		leagl.onBackPressed();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work that the click posted before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		assertFalse(leagl.isFinishing());

		leagl.onBackPressed();
		// Confirm finishes the context the prompt was built with, which is the Leagl activity
		// itself.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leagl.isFinishing());
	}
}
