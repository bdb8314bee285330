package com.quatevan.applefaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.quatevan.applefaces.classes.cWebServices;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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

	/** Runs the main looper until the condition holds (true) or the time is up (false). */
	public static boolean until(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(100);
			Thread.sleep(20);
		}
		return true;
	}

	/** The next activity that the app starts within the time, or null; the main looper runs meanwhile. */
	public static Intent nextStartedActivity(long millis) throws Exception {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	private static HttpServer server;

	/**
	 * Answers the app's web-service calls on loopback with the replies in turn ("SLOW" answers
	 * after two seconds); returns each request's path and form, as received.
	 */
	public static List<Map<String, String>> serve(String... replies) throws Exception {
		if (server != null) {
			server.stop(0);
		}
		List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Map<String, String> form = new HashMap<>();
			form.put("path", ex.getRequestURI().getPath());
			for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nv = pair.split("=", 2);
				form.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
			String reply = replies[Math.min(requests.size(), replies.length - 1)];
			requests.add(form);
			if (reply.equals("SLOW")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		cWebServices.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		cWebServices.TIMEOUT = 5000;
		return requests;
	}

	/** A PNG photo, left half dark, right half in the given colour. */
	public static byte[] png(int width, int height, int color) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width / 2; x++) {
				bm.setPixel(x, y, 0xff202020);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Plays the camera: the photo is written to the EXTRA_OUTPUT uri that the app asked for. */
	public static Uri takePhoto(Activity camera, byte[] photo) {
		camera.findViewById(R.id.btn_take).performClick();
		Intent capture = shadowOf(camera).getNextStartedActivity();
		Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		return uri;
	}

	/** A "000" upload reply with every field of the result. */
	public static String okReply(String chart, String conclusion, String thumbnail) {
		return "{\"code\":\"000\",\"result\":{\"id\":7,\"brightnessValue\":60,\"cleanValue\":70,"
				+ "\"healthValue\":80,\"softnessValue\":50,\"youngValue\":60,\"gender\":\"Female\",\"age\":31,"
				+ "\"ageRange\":4,\"thumbnailValue\":\"" + thumbnail + "\",\"radarChart\":\"" + chart
				+ "\",\"conclusion\":\"" + conclusion + "\"}}";
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
