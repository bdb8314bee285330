/*
 * Feeds push intents straight to GCMIntentService through Platform.startService. It checks the
 * notification posted under id 1, and the registration id kept in the application object and
 * preferences. notifiedIntent sends a RECEIVE push with alert "Hello" and the given msg, then
 * returns the intent a tap on the notification would start, which must target MainActivity.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private final cGlobalVariable global = (cGlobalVariable) Platform.app();

	private static Intent push(String action) {
		// The action becomes "com.google.android.c2dm.intent.RECEIVE" or "...REGISTRATION", and
		// setClass delivers it to the service directly instead of by broadcast.
		return new Intent("com.google.android.c2dm.intent." + action).setClass(Platform.app(), GCMIntentService.class);
	}

	private Intent notifiedIntent(String msg) throws Exception {
		Platform.startService(push("RECEIVE").putExtra("alert", "Hello").putExtra("msg", msg));
		NotificationManager manager = (NotificationManager) global.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every message reuses id 1, so each call reads the notification posted last.
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(global.getString(R.string.msg_push_notification), notification.tickerText.toString());
		assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	@Test
	public void messagePostsNotificationWithoutContentWhenMissingOrNotJsonAndWithIt() throws Exception {
		// Without content first: Robolectric merges the extras of an updated PendingIntent.
		assertFalse(notifiedIntent(null).hasExtra("CmID"));
		assertFalse(notifiedIntent("plain text").hasExtra("CmID"));

		// A JSON msg's id, desc and file become the CmID, CmDesc and CmFile extras.
		Intent open = notifiedIntent("{\"id\":\"5\",\"desc\":\"New tips\",\"file\":\"tips.png\"}");
		assertEquals("5", open.getStringExtra("CmID"));
		assertEquals("New tips", open.getStringExtra("CmDesc"));
		assertEquals("tips.png", open.getStringExtra("CmFile"));
	}

	@Test
	public void unregistrationClearsTheId() throws Exception {
		Platform.startService(push("REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", global.getRegisterID());
		// An "unregistered" push empties the id in memory and stores "" under "registerid"; the
		// null default would show if the key were removed instead.
		Platform.startService(push("REGISTRATION").putExtra("unregistered", "reg-1"));
		assertEquals("", global.getRegisterID());
		assertEquals("", cCommonUtil.getAppPreferences(global).getString("registerid", null));
	}
}
