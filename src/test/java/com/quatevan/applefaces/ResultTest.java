/*
 * Drives the Result screen under Robolectric through the same path as the app. Each test serves
 * one upload reply, photographs on CameraPreview, confirms, and builds Result from the intent that
 * was started. It then checks the shown values, the chart WebView, the Conclusion round trip, the
 * title and back buttons, and sharing. openResult returns only once the age text is filled.
 * drawChart pushes CHART through the WebView's "android" bridge and returns the file the chart is
 * expected in.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatevan.applefaces.classes.cWebServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	/**
	 * 60 px wide, unlike the 40 px thumbnail and the 200 px photo, so a checked width tells which
	 * image ended up where.
	 */
	private static final byte[] CHART = Platform.png(60, 40, 0xffdc2626);

	/** Uploads a photo from the camera screen, as the app does, and opens the Result it leads to. */
	private static ActivityController<Result> openResult(String chart, String conclusion) throws Exception {
		String thumbnail = Base64.getEncoder().encodeToString(Platform.png(40, 30, 0xff00aa00));
		Platform.serve(Platform.okReply(chart, conclusion, thumbnail));
		Activity camera = Robolectric.buildActivity(CameraPreview.class).setup().get();
		Platform.takePhoto(camera, Platform.png(200, 100, 0xffff8800));
		camera.findViewById(R.id.btn_confirm).performClick();
		// Waits up to 10000 ms for the camera screen to start Result, since the upload answers
		// later.
		ActivityController<Result> result = Robolectric.buildActivity(Result.class, Platform.nextStartedActivity(10000)).setup();
		TextView age = result.get().findViewById(R.id.tv_age);
		// The age text fills only when the reply has been applied, so the later assertions cannot
		// run ahead of it.
		assertTrue(Platform.until(() -> age.getText().length() > 0, 10000));
		return result;
	}

	private static File drawChart(Result result) {
		// The bridge object is called directly with a data URL, as the page would call it, so no
		// page script has to run.
		WebView chart = result.findViewById(R.id.wv_radar);
		((Result.WebAppInterface) shadowOf(chart).getJavascriptInterface("android"))
				.processHTML("data:image/png;base64," + Base64.getEncoder().encodeToString(CHART));
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "my_skin_chart.png");
	}

	@Test
	public void resultShowsItsValuesAndChartAndAnalysisLeadsToConclusion() throws Exception {
		// Each pair mixes a leading slash with none, and both must load SERVER_URL + "chart/7" and
		// "conclusion/7", so joining copes with either form.
		String[][] paths = { { "/chart/7", "conclusion/7" }, { "chart/7", "/conclusion/7" } };
		for (String[] path : paths) {
			Result result = openResult(path[0], path[1]).get();
			assertEquals("Gender: Female", ((TextView) result.findViewById(R.id.tv_gender)).getText().toString());
			assertEquals("Age: 31", ((TextView) result.findViewById(R.id.tv_age)).getText().toString());
			// 40 is the served thumbnail's width.
			assertEquals(40, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());
			assertEquals(cWebServices.SERVER_URL + "chart/7", shadowOf((WebView) result.findViewById(R.id.wv_radar)).getLastLoadedUrl());

			result.findViewById(R.id.btn_analysis).performClick();
			Conclusion conclusion = Robolectric.buildActivity(Conclusion.class, Platform.nextStartedActivity(0)).setup().get();
			assertEquals(cWebServices.SERVER_URL + "conclusion/7",
					shadowOf((WebView) conclusion.findViewById(R.id.wv_conclusion)).getLastLoadedUrl());
			// Confirm must both start Result and finish Conclusion.
			conclusion.findViewById(R.id.btn_confirm).performClick();
			assertEquals(Result.class.getName(), Platform.nextStartedActivity(0).getComponent().getClassName());
			assertTrue(conclusion.isFinishing());
		}
	}

	@Test
	public void backReturnsToCameraAndTitleOpensAdLink() throws Exception {
		Result result = openResult("/chart/7", "/conclusion/7").get();
		result.findViewById(R.id.btn_title).performClick();
		// The title button opens the ad URL string as intent data.
		assertEquals(result.getString(R.string.app_title_ad_url), Platform.nextStartedActivity(0).getDataString());
		result.findViewById(R.id.btn_back).performClick();
		assertEquals(CameraPreview.class.getName(), Platform.nextStartedActivity(0).getComponent().getClassName());
		assertTrue(result.isFinishing());
	}

	@Test
	public void chartIsWrittenAndSharedThroughChooser() throws Exception {
		Result result = openResult("/chart/7", "/conclusion/7").get();
		File chart = drawChart(result);
		byte[] written = Files.readAllBytes(chart.toPath());
		assertEquals(60, BitmapFactory.decodeByteArray(written, 0, written.length).getWidth());

		// Sharing wraps ACTION_SEND in a chooser, with the written chart file as the PNG stream.
		result.findViewById(R.id.btn_share).performClick();
		Intent chooser = Platform.nextStartedActivity(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(chart), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebookAndWeiboShareThroughTheirApps() throws Exception {
		ActivityController<Result> controller = openResult("/chart/7", "/conclusion/7");
		Result result = controller.get();
		result.findViewById(R.id.btn_share_facebook).performClick();
		// With no Facebook app installed, the button starts nothing.
		assertNull(Platform.nextStartedActivity(0));

		// Installing both packages in the shadow package manager makes the Facebook and Weibo
		// checks pass.
		for (String app : new String[] { "com.facebook.katana", "com.sina.weibo" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(result.getPackageManager()).installPackage(info);
		}
		result.findViewById(R.id.btn_share_facebook).performClick();
		Intent share = Platform.nextStartedActivity(0);
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals(result.getString(R.string.app_domain), share.getStringExtra("link"));
		// The picture is the server's chart URL, not the local file.
		assertEquals(cWebServices.SERVER_URL + "chart/7", share.getStringExtra("picture"));
		// Answering the share intent with RESULT_OK must lead to a "Success!" log under tag
		// "Activity".
		shadowOf(result).receiveResult(share, Activity.RESULT_OK, new Intent());
		assertTrue(ShadowLog.getLogsForTag("Activity").stream().anyMatch(log -> log.msg.equals("Success!")));

		// The chart is written first; the Weibo image extra must equal its bytes.
		byte[] chart = Files.readAllBytes(drawChart(result).toPath());
		result.findViewById(R.id.btn_share_weibo).performClick();
		Intent weibo = Platform.nextStartedActivity(0);
		assertEquals("com.sina.weibo", weibo.getPackage());
		assertArrayEquals(chart, weibo.getByteArrayExtra("weibo_image"));
		assertEquals(result.getString(R.string.chart_title), weibo.getStringExtra("weibo_title"));

		// A new intent carrying weibo_resp_errcode 0 stands for Weibo's answer; Result is expected
		// to log WB_ERR_OK.
		controller.newIntent(new Intent().putExtra("weibo_resp_errcode", 0));
		assertTrue(ShadowLog.getLogsForTag("AppleFaces - result").stream().anyMatch(log -> log.msg.equals("WB_ERR_OK")));
	}
}
