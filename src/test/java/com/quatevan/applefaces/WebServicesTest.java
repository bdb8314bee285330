/*
 * Checks cWebServices against the local server fed canned replies. Each call posts its arguments
 * as form fields to a path named after the method and returns the reply body unchanged. A reply
 * that comes too late makes the call throw SocketTimeoutException.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quatevan.applefaces.classes.cWebServices;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	@Test
	public void callsPostTheirArgumentsAndReturnTheBody() throws Exception {
		List<Map<String, String>> requests = Platform.serve("{\"code\":\"001\"}", "{\"code\":\"203\"}");
		// The space, ampersand, plus, slash and equals signs must arrive intact, which tests the
		// form encoding.
		assertEquals("{\"code\":\"001\"}", cWebServices.Register("a 1", "r&2", "android", "1.0", "15"));
		assertEquals(Map.of("path", "/Register", "androidId", "a 1", "registerId", "r&2", "appType", "android",
				"versionName", "1.0", "osVersion", "15"), requests.get(0));
		assertEquals("{\"code\":\"203\"}", cWebServices.UploadPhoto("zh-TW", "a 1", "iVBOR+/="));
		assertEquals(Map.of("path", "/UploadPhoto", "lang", "zh-TW", "androidId", "a 1", "photoBase64", "iVBOR+/="),
				requests.get(1));
	}

	@Test
	public void slowServerTimesOut() throws Exception {
		Platform.serve("SLOW");
		// 300 ms makes the call give up quickly.
		cWebServices.TIMEOUT = 300;
		assertThrows(SocketTimeoutException.class, () -> cWebServices.Register("a", "r", "android", "1.0", "15"));
	}
}
