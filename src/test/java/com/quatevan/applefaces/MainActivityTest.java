/*
 * Starts the splash under Robolectric against the loopback server and checks its paths. On first
 * start it registers, then shows the terms, then the camera; once agreed it goes straight to the
 * camera. A refused or failed registration closes it with a toast, and the default locale picks
 * the language and push service. Each test gets ANDROID_ID "device-1". The default locale is set
 * back to US afterwards, because Locale.setDefault affects the whole JVM.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gcm.GCMRegistrar;
import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cLanguage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final cGlobalVariable global = (cGlobalVariable) Platform.app();

	@Before
	public void device() {
		Settings.Secure.putString(global.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(Locale.US);
	}

	@Test
	public void firstStartRegistersThenOpensTermsAndAfterAgreeingTheCamera() throws Exception {
		// The replies go out in turn: "000" to the first start's Register, "001" to the restart's.
		// serve repeats the last reply for any later request.
		List<Map<String, String>> requests = Platform.serve("{\"code\":\"000\"}", "{\"code\":\"001\"}");
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// "1.0" is the manifest's versionName, read through getVersionName.
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.txt_version)).getText().toString());

		Intent next = Platform.nextStartedActivity(10000);
		assertEquals(Leagl.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The GCM id has to match in three places: GCMRegistrar, the application object, and
		// "registerid" in the app's preferences.
		String id = GCMRegistrar.getRegistrationId(global);
		assertFalse(id.isEmpty());
		assertEquals(id, global.getRegisterID());
		assertEquals(id, cCommonUtil.getAppPreferences(global).getString("registerid", null));
		Map<String, String> register = requests.get(0);
		assertEquals("/Register", register.get("path"));
		assertEquals("device-1", register.get("androidId"));
		assertEquals(id, register.get("registerId"));
		assertEquals("android", register.get("appType"));
		assertEquals("1.0", register.get("versionName"));
		assertEquals(Build.VERSION.RELEASE, register.get("osVersion"));

		// Agreeing on a terms screen built from the splash's intent stores the choice that lets
		// the restart skip the terms.
		Robolectric.buildActivity(Leagl.class, next).setup().get().findViewById(R.id.btn_agree).performClick();
		assertEquals(CameraPreview.class.getName(), Platform.nextStartedActivity(1000).getComponent().getClassName());

		// A restart, already registered and agreed.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(CameraPreview.class.getName(), Platform.nextStartedActivity(10000).getComponent().getClassName());
		// The restart still calls Register, with the same stored id, so two requests are counted
		// in all.
		assertTrue(Platform.until(() -> requests.size() == 2, 5000));
		assertEquals(id, requests.get(1).get("registerId"));
		// The registration's success doesn't open the camera a second time.
		assertNull(Platform.nextStartedActivity(1000));
	}

	@Test
	public void refusedOrFailedRegistrationShowsItsMessageAndCloses() throws Exception {
		// Each pair is a reply and the toast expected for it: code "002" shows the server's msg,
		// and a body that is not JSON shows msg_error_occurs.
		String[][] cases = { { "{\"code\":\"002\",\"msg\":\"Device refused\"}", "Device refused" },
				{ "not json", global.getString(R.string.msg_error_occurs) } };
		for (String[] c : cases) {
			// A first start each time: no registration id yet.
			global.getSharedPreferences("com.google.android.gcm", 0).edit().clear().commit();
			Platform.serve(c[0]);
			MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The test waits for the exact toast text, then checks that the splash finished and
			// started no other screen.
			assertTrue(c[0], Platform.until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertTrue(splash.isFinishing());
			assertNull(Platform.nextStartedActivity(500));
		}
	}

	@Test
	public void localeChoosesLanguageAndPushService() throws Exception {
		Platform.serve("{\"code\":\"000\"}");
		// zh_CN selects Simplified Chinese and turns GCM off. The registration id then comes from
		// JPush, and GCM stays unregistered.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(cLanguage.SIMPLIFIED_CHINESE, global.language);
		assertFalse(global.isGCMEnable);
		assertEquals("zh-CN", global.LanguageString(global.language));
		assertFalse(JPushInterface.getRegistrationID(global).isEmpty());
		assertEquals(JPushInterface.getRegistrationID(global), global.getRegisterID());
		assertEquals("", GCMRegistrar.getRegistrationId(global));
		// Registering through JPush still leads to the terms screen.
		assertEquals(Leagl.class.getName(), Platform.nextStartedActivity(10000).getComponent().getClassName());

		// The same application object is reused, so each start overwrites language and
		// isGCMEnable. zh_TW turns GCM back on.
		Locale.setDefault(Locale.TRADITIONAL_CHINESE);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(cLanguage.TRADITIONAL_CHINESE, global.language);
		assertTrue(global.isGCMEnable);
		assertEquals("zh-TW", global.LanguageString(global.language));

		// zh_HK falls back to English, so the choice depends on the country as well as on the "zh"
		// language.
		Locale.setDefault(new Locale("zh", "HK"));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(cLanguage.ENGLISH, global.language);
		assertTrue(global.isGCMEnable);
		assertEquals("en", global.LanguageString(global.language));
	}
}
