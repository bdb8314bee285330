/*
 * Stand-in for the app's analysis web service, which can't be had here. Plain JDK, one file:
 *   java stubs/WebServiceStub.java [port]      (127.0.0.1, port 8765 by default, as cWebServices.SERVER_URL)
 * It answers what the app asks:
 *   POST /Register     form androidId, registerId, appType, versionName, osVersion
 *                      {"code":"000"} for a new android id, {"code":"001"} for one seen before,
 *                      {"code":"002","msg":...} when the android id or register id is missing.
 *   POST /UploadPhoto  form lang, androidId, photoBase64
 *                      {"code":"000","result":{...}}; "203" for a photo of one flat colour (no person);
 *                      "500" with a msg for a photo that does not decode.
 *   GET /chart/{id}    an HTML page with a canvas "canvas" and a done() that draws the radar chart.
 *   GET /conclusion/{id}, GET /leagl (and /): the conclusion and the terms.
 * The face analysis is a plain stand-in too, since nothing served here can do it. Every value is
 * computed from the photo's pixels by these rules (luminance Y = 0.299 R + 0.587 G + 0.114 B):
 *   brightnessValue = mean Y scaled to 0-100
 *   softnessValue   = 100 - standard deviation of Y (128 = 100), at least 0
 *   cleanValue      = 100 - mean difference of Y between horizontal neighbours (64 = 100), at least 0
 *   healthValue     = 50 + (mean R - mean of G and B) scaled to 0-100, kept within 0-100
 *   youngValue      = mean of cleanValue and softnessValue
 *   age             = 18 + (100 - youngValue) / 2, ageRange = 3 + (100 - cleanValue) / 20
 *   gender          = "Female" when softnessValue is 50 or more, else "Male"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class WebServiceStub {
	private static final String[] NAMES = { "Brightness", "Clean", "Health", "Softness", "Young" };
	private final Set<String> devices = new HashSet<>();
	/** Each analysis by id (index + 1): brightness, clean, health, softness, young. */
	private final List<int[]> results = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		WebServiceStub stub = new WebServiceStub();
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("WebServiceStub listening on http://127.0.0.1:" + port + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		try {
			if (path.equals("/Register")) {
				reply(ex, 200, "application/json", register(form(ex)));
			} else if (path.equals("/UploadPhoto")) {
				reply(ex, 200, "application/json", upload(form(ex)));
			} else if (parts.length == 3 && parts[1].equals("chart")) {
				reply(ex, 200, "text/html", chartPage(result(parts[2])));
			} else if (parts.length == 3 && parts[1].equals("conclusion")) {
				reply(ex, 200, "text/html", conclusionPage(result(parts[2])));
			} else if (path.equals("/") || path.equals("/leagl")) {
				reply(ex, 200, "text/html", page("Terms of use", "<p>Photos you upload are analysed to"
						+ " estimate your skin's brightness, cleanness, health, softness and youth. A photo"
						+ " is kept only while its result is shown. Agree to go on.</p>"));
			} else {
				reply(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	private synchronized String register(Map<String, String> form) {
		String androidId = form.getOrDefault("androidId", "");
		if (androidId.isEmpty() || form.getOrDefault("registerId", "").isEmpty()) {
			return "{\"code\":\"002\",\"msg\":\"The device id or the push id is missing.\"}";
		}
		return devices.add(androidId) ? "{\"code\":\"000\"}" : "{\"code\":\"001\"}";
	}

	private String upload(Map<String, String> form) throws IOException {
		BufferedImage img;
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(form.getOrDefault("photoBase64", ""));
			img = ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IllegalArgumentException e) {
			img = null;
		}
		if (img == null) {
			return "{\"code\":\"500\",\"msg\":\"The photo could not be read.\"}";
		}
		int w = img.getWidth(), h = img.getHeight(), n = w * h, first = img.getRGB(0, 0) & 0xffffff;
		boolean flat = true;
		double sumR = 0, sumG = 0, sumB = 0, sumY = 0, sumY2 = 0, sumDiff = 0;
		for (int y = 0; y < h; y++) {
			double prev = 0;
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y) & 0xffffff;
				flat &= rgb == first;
				int r = rgb >> 16, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				double lum = 0.299 * r + 0.587 * g + 0.114 * b;
				sumR += r;
				sumG += g;
				sumB += b;
				sumY += lum;
				sumY2 += lum * lum;
				if (x > 0) {
					sumDiff += Math.abs(lum - prev);
				}
				prev = lum;
			}
		}
		if (flat) {
			return "{\"code\":\"203\",\"msg\":\"No person was found in the photo.\"}";
		}
		double meanY = sumY / n, std = Math.sqrt(Math.max(0, sumY2 / n - meanY * meanY));
		int brightness = (int) Math.round(meanY * 100 / 255);
		int softness = Math.max(0, 100 - (int) Math.round(std * 100 / 128));
		int clean = Math.max(0, 100 - (int) Math.round(sumDiff / Math.max(1, n - h) * 100 / 64));
		int health = Math.max(0, Math.min(100, 50 + (int) Math.round((sumR - (sumG + sumB) / 2) / n * 100 / 255)));
		int young = (clean + softness) / 2;
		results.add(new int[] { brightness, clean, health, softness, young });
		int id = results.size();

		return "{\"code\":\"000\",\"result\":{\"id\":" + id + ",\"brightnessValue\":" + brightness
				+ ",\"cleanValue\":" + clean + ",\"healthValue\":" + health + ",\"softnessValue\":" + softness
				+ ",\"youngValue\":" + young + ",\"gender\":\"" + (softness >= 50 ? "Female" : "Male")
				+ "\",\"age\":" + (18 + (100 - young) / 2) + ",\"ageRange\":" + (3 + (100 - clean) / 20)
				+ ",\"thumbnailValue\":\"" + thumbnail(img) + "\",\"radarChart\":\"/chart/" + id
				+ "\",\"conclusion\":\"/conclusion/" + id + "\"}}";
	}

	/** The photo scaled to fit 120 px, as a Base64 PNG. */
	private static String thumbnail(BufferedImage img) throws IOException {
		double scale = Math.min(1.0, 120.0 / Math.max(img.getWidth(), img.getHeight()));
		int tw = Math.max(1, (int) (img.getWidth() * scale)), th = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(img, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private int[] result(String id) {
		return results.get(Integer.parseInt(id) - 1);
	}

	private static String chartPage(int[] v) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			values.append(i > 0 ? "," : "").append(v[i]);
		}
		return page("Skin chart", "<canvas id=\"canvas\" width=\"300\" height=\"300\"></canvas>\n<script>\n"
				+ "var values = [" + values + "];\n"
				+ "var names = ['Brightness', 'Clean', 'Health', 'Softness', 'Young'];\n"
				+ "function point(i, r) { var a = -Math.PI / 2 + i * 2 * Math.PI / 5;"
				+ " return [150 + r * Math.cos(a), 150 + r * Math.sin(a)]; }\n"
				+ "function shape(g, radius) { g.beginPath(); for (var i = 0; i < 5; i++) {"
				+ " var p = point(i, radius(i)); if (i == 0) g.moveTo(p[0], p[1]); else g.lineTo(p[0], p[1]); }"
				+ " g.closePath(); }\n"
				+ "function done() { var g = document.getElementById('canvas').getContext('2d');\n"
				+ " g.fillStyle = '#ffffff'; g.fillRect(0, 0, 300, 300); g.strokeStyle = '#9ca3af';\n"
				+ " for (var ring = 1; ring <= 4; ring++) { shape(g, function () { return ring * 25; }); g.stroke(); }\n"
				+ " shape(g, function (i) { return values[i]; }); g.fillStyle = 'rgba(220, 38, 38, 0.5)'; g.fill();\n"
				+ " g.fillStyle = '#111827'; g.font = '12px sans-serif'; g.textAlign = 'center';\n"
				+ " for (var i = 0; i < 5; i++) { var p = point(i, 125); g.fillText(names[i] + ' ' + values[i], p[0], p[1]); }\n"
				+ "}\ndone();\n</script>");
	}

	private static String conclusionPage(int[] v) {
		StringBuilder body = new StringBuilder("<ul>");
		for (int i = 0; i < v.length; i++) {
			body.append("<li>").append(NAMES[i]).append(": ").append(v[i]).append(" of 100, ")
					.append(v[i] >= 70 ? "very good" : v[i] >= 40 ? "fair: some care would help" : "needs care")
					.append(".</li>");
		}
		return page("Your skin analysis", body.append("</ul>").toString());
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
				+ "<body><h2>" + title + "</h2>\n" + body + "\n</body></html>\n";
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
