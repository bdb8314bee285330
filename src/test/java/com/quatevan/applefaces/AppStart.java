/*
 * Runs the launcher activity, waits up to fifteen seconds for the screen it starts, then runs that
 * screen with the same intent and prints each screen's visible views as a flat list. The
 * ANDROID_ID is written before anything is built. When no screen follows, the output instead
 * reports whether the splash finished and the latest toast text.
 */
package com.quatevan.applefaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from its launcher activity in Robolectric, its host here, and prints the screen
 * that the splash leads to. Run by start.sh, beside the stand-in web service; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The device's part: every device has an android id.
		Settings.Secure.putString(Platform.app().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");

		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(screen);
		// nextStartedActivity runs the main looper and any started services while it polls, so the
		// app's own threads can finish their network calls inside the fifteen seconds.
		Intent next = Platform.nextStartedActivity(15000);
		if (next != null) {
			// The class comes from the intent's component name, and the intent is passed on so the
			// next screen sees any extras the splash put in.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			show(screen);
		} else {
			System.out.println("No next screen; " + screen.getClass().getSimpleName()
					+ (screen.isFinishing() ? " closed" : " stays") + ", toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void show(Activity screen) {
		System.out.println("== Screen: " + screen.getClass().getSimpleName());
		// Starting at android.R.id.content lists only the views the screen's layout supplies, not
		// the window decor.
		show(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void show(View view, String indent) {
		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getClass().getSimpleName();
		// TextView is checked first, so buttons (TextView subclasses) print their text, and other
		// views print only if they carry a content description.
		if (view instanceof TextView) {
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println(indent + name + ": " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view.getContentDescription() != null) {
			System.out.println(indent + name + " [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			// Children get the same indent as their parent, so the listing is flat, in layout
			// order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
