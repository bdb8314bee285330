package com.quatevan.applefaces.classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's web service: each call is a form-encoded POST that returns the reply's body (JSON).
 */
public class cWebServices {
	/** The service's address, ending in "/": a setting that points at this machine by default. */
	public static String SERVER_URL = "http://127.0.0.1:8765/";
	/** Connect and read timeout in milliseconds; past it a SocketTimeoutException is thrown. */
	public static int TIMEOUT = 30000;

	public static String Register(String androidId, String registerId, String appType,
			String versionName, String osVersion) throws IOException {
		return cPost("Register", "androidId", androidId, "registerId", registerId,
				"appType", appType, "versionName", versionName, "osVersion", osVersion);
	}

	public static String UploadPhoto(String lang, String androidId, String photoBase64)
			throws IOException {
		return cPost("UploadPhoto", "lang", lang, "androidId", androidId, "photoBase64", photoBase64);
	}

	/** Posts the name/value pairs to SERVER_URL + method and returns the body. */
	private static String cPost(String method, String... nameValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			if (i > 0) {
				form.append('&');
			}
			String value = nameValues[i + 1] == null ? "" : nameValues[i + 1];
			form.append(nameValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER_URL + method).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			return reply.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
