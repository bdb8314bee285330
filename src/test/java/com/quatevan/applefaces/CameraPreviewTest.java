/*
 * Drives the camera screen under Robolectric. JUnit builds a new CameraPreview for each test.
 * Photos arrive through Platform.takePhoto or a faked gallery pick, whose bytes are registered on
 * the content resolver for the uri, and the shown bitmap's width reveals what the screen decoded,
 * rotated or scaled. Uploads go to the loopback server from Platform.serve, and the tests check
 * the stored result, the form that was sent, the toast for each refusal code, and which menus are
 * visible in each state.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cWebServices;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	private final CameraPreview camera = Robolectric.buildActivity(CameraPreview.class).setup().get();

	private Bitmap shown() {
		// The casts assume the image view holds a BitmapDrawable; with another drawable this
		// throws ClassCastException, and with none it throws NullPointerException.
		return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
	}

	private boolean visible(int id) {
		return camera.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void capturedAndPickedPhotosAreShown() {
		assertTrue(visible(R.id.tv_take) && visible(R.id.btn_take) && visible(R.id.bottom_menu));
		Platform.takePhoto(camera, Platform.png(200, 100, 0xffff8800));
		// A 200x100 photo is shown 200 wide, so sides up to 320 are kept as taken.
		assertEquals(200, shown().getWidth());
		assertTrue(visible(R.id.iv_photo) && visible(R.id.confirm_menu) && !visible(R.id.bottom_menu) && !visible(R.id.tv_take));

		// Cancel first, so the gallery button on the bottom menu can be reached again.
		camera.findViewById(R.id.btn_cancel).performClick();
		camera.findViewById(R.id.btn_cameraroll).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.parse("content://gallery/photos/42");
		byte[] photo = Platform.png(120, 80, 0xff0088ff);
		// The supplier makes a new stream on each call, so every open of the uri reads the whole
		// photo from its start.
		shadowOf(camera.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(visible(R.id.iv_photo) && visible(R.id.confirm_menu) && !visible(R.id.tv_take));
		// Robolectric's ImageView can't decode from a uri; the rotated copy shows the picked photo.
		camera.findViewById(R.id.btn_clockwise).performClick();
		// The 120x80 pick rotated clockwise is 80 wide, which proves the picked bytes were
		// decoded.
		assertEquals(80, shown().getWidth());
	}

	@Test
	public void captureResultWithoutDataExtraIsReadFromTheOutputUri() {
		camera.findViewById(R.id.btn_camera).performClick();
		// This uses btn_camera rather than btn_take; either one must start a capture that carries
		// an EXTRA_OUTPUT uri.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		byte[] photo = Platform.png(200, 100, 0xffff8800);
		Uri uri = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		shadowOf(camera.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
		// The result intent is empty, with no "data" extra, so the photo can only come from the
		// EXTRA_OUTPUT uri registered above.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertEquals(200, shown().getWidth());
		assertTrue(visible(R.id.confirm_menu));
	}

	@Test
	public void undecodableCaptureOrMissingPickedPhotoIsReportedAndThePromptStays() {
		// Robolectric's decoder reads any bytes as an image unless told otherwise.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Platform.takePhoto(camera, "not an image".getBytes());
		// When the capture cannot be decoded, the screen shows the camera-error toast and stays on
		// the prompt without the confirm menu.
		assertEquals(camera.getString(R.string.msg_camera_error), ShadowToast.getTextOfLatestToast());
		assertTrue(visible(R.id.tv_take) && !visible(R.id.confirm_menu));

		// The reset keeps this second check from passing on the toast left over from the first.
		ShadowToast.reset();
		camera.findViewById(R.id.btn_cameraroll).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		// Nothing is registered for this file uri, so opening it fails.
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone/photo.png")));
		assertEquals(camera.getString(R.string.msg_camera_error), ShadowToast.getTextOfLatestToast());
		assertTrue(visible(R.id.tv_take) && !visible(R.id.confirm_menu));
	}

	@Test
	public void cancelledCaptureDeletesInsertedMediaRow() {
		camera.findViewById(R.id.btn_camera).performClick();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		Uri uri = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// For a cancelled capture with null data, the uri handed to the camera must be deleted
		// from the content resolver.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(camera.getContentResolver()).getDeletedUris().contains(uri));
		assertTrue(visible(R.id.tv_take));
	}

	@Test
	public void rotationSwapsSidesAndCancelReturnsToPrompt() {
		Platform.takePhoto(camera, Platform.png(200, 100, 0xffff8800));
		// Each button rotates the current bitmap: 200x100 turned clockwise is 100x200, and turning
		// it counterclockwise restores 200x100.
		camera.findViewById(R.id.btn_clockwise).performClick();
		assertEquals(100, shown().getWidth());
		assertEquals(200, shown().getHeight());
		camera.findViewById(R.id.btn_counterclockwise).performClick();
		assertEquals(200, shown().getWidth());
		assertEquals(100, shown().getHeight());

		camera.findViewById(R.id.btn_cancel).performClick();
		assertTrue(visible(R.id.tv_take) && visible(R.id.btn_take) && visible(R.id.bottom_menu));
		assertTrue(!visible(R.id.iv_photo) && !visible(R.id.confirm_menu));
	}

	@Test
	public void thumbnailKeepsSidesUpTo320AndSamplesLargerByPowersOfTwo() {
		// Each row is width, height, expected shown width. The rows fit doubling the sample size
		// while the longer side would still be at least 320 after one more halving: 1000x500
		// samples by 2 (500), 2000x1000 by 4 (500), 600x2600 by 8 (75, because 2600/16=162 is too
		// small), and 321x100 stays whole (160 is below 320).
		int[][] sides = { { 320, 200, 320 }, { 321, 100, 321 }, { 1000, 500, 500 }, { 2000, 1000, 500 }, { 600, 2600, 75 } };
		for (int[] side : sides) {
			// Each round takes a new photo over the previous one without cancelling first.
			Platform.takePhoto(camera, Platform.png(side[0], side[1], 0xff00aa00));
			assertEquals(side[0] + "x" + side[1], side[2], shown().getWidth());
		}
	}

	@Test
	public void uploadStoresResultAndOpensResultScreen() throws Exception {
		// The chart path has a leading "/" and the conclusion has none; both must be stored as
		// sent. The thumbnail is empty.
		List<Map<String, String>> requests = Platform.serve(Platform.okReply("/chart/7", "conclusion/7", ""));
		Platform.takePhoto(camera, Platform.png(200, 100, 0xffff8800));
		camera.findViewById(R.id.btn_confirm).performClick();
		// While the upload runs, the loading icon takes the menu bar's place.
		assertTrue(visible(R.id.loadingicon) && !visible(R.id.menu_bar));

		Intent next = Platform.nextStartedActivity(10000);
		assertEquals(Result.class.getName(), next.getComponent().getClassName());
		assertTrue(camera.isFinishing());
		// latestResult on the shared application object carries the reply to the Result screen.
		cGlobalVariable global = (cGlobalVariable) Platform.app();
		assertEquals("Female", global.latestResult.getGender());
		assertEquals(31, global.latestResult.getAge());
		assertEquals("/chart/7", global.latestResult.getChartUrl());
		assertEquals("conclusion/7", global.latestResult.getConclusion());

		Map<String, String> upload = requests.get(0);
		assertEquals("/UploadPhoto", upload.get("path"));
		// The value is "en" because the language field starts as ENGLISH and this test never
		// changes it.
		assertEquals("en", upload.get("lang"));
		assertEquals(global.getAndroidID(), upload.get("androidId"));
		// java.util's basic decoder rejects line breaks, so this decode also checks that the sent
		// Base64 is unwrapped.
		byte[] photo = Base64.getDecoder().decode(upload.get("photoBase64"));
		// The upload holds the photo at its shown size, 200 wide.
		assertEquals(200, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
	}

	@Test
	public void refusedOrFailedUploadShowsItsMessageAndMenusComeBack() throws Exception {
		// Each pair is a server reply and the string resource expected as the latest toast. Codes
		// 201 to 204 have their own messages. A 500, a body that is not JSON, and "SLOW" all give
		// msg_error_occurs.
		String[][] cases = { { "{\"code\":\"201\"}", "msg_have_glasses" }, { "{\"code\":\"202\"}", "msg_smile_too_much" },
				{ "{\"code\":\"203\"}", "msg_no_humen" }, { "{\"code\":\"204\"}", "msg_too_many_people" },
				{ "{\"code\":\"500\"}", "msg_error_occurs" }, { "not json", "msg_error_occurs" }, { "SLOW", "msg_error_occurs" } };
		Platform.takePhoto(camera, Platform.png(200, 100, 0xffff8800));
		for (String[] c : cases) {
			Platform.serve(c[0]);
			// This is set after serve, which resets TIMEOUT to 5000. At 300 ms, the two-second
			// "SLOW" reply times out.
			cWebServices.TIMEOUT = 300;
			int toasts = ShadowToast.shownToastCount();
			camera.findViewById(R.id.btn_confirm).performClick();
			// The test waits for two new toasts, then checks that the latter is the case's
			// message.
			assertTrue(c[0], Platform.until(() -> ShadowToast.shownToastCount() == toasts + 2, 10000));
			int message = camera.getResources().getIdentifier(c[1], "string", camera.getPackageName());
			assertEquals(c[0], camera.getString(message), ShadowToast.getTextOfLatestToast());
			// The menus come back and the screen stays, so the next case can confirm the same
			// photo again.
			assertTrue(visible(R.id.menu_bar) && !visible(R.id.loadingicon) && !camera.isFinishing());
		}
	}

	@Test
	public void titleOpensAdLink() throws Exception {
		camera.findViewById(R.id.btn_title).performClick();
		// A wait of zero still checks once; the click starts the activity on the main thread.
		Intent ad = Platform.nextStartedActivity(0);
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals(camera.getString(R.string.app_title_ad_url), ad.getDataString());
	}
}
