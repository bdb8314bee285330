package com.quatevan.applefaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the platform's part for the app under Robolectric: it runs the main looper, the services
 * that the app starts, and waits for the activities that the app starts from its own threads.
 */
public class Platform {
	private static int startId;

	/** Runs the main looper for the given time (its clock moves on), with each service started meanwhile. */
	public static void run(long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service;
			while ((service = shadowOf(app()).getNextStartedService()) != null) {
				startService(service);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service that the intent names and runs its work to the end. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startService(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T service = Robolectric.buildService(type, intent).create().startCommand(0, ++startId).get();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** The next activity that the app starts within the time, or null; the main looper runs meanwhile. */
	public static Intent nextStartedActivity(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			run(100);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
