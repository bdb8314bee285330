/*
 * Start screen that picks a UI language and push service from the default locale. It gets a push
 * registration ID, stores it in the shared application object and in preferences, then registers
 * the device with the web service on a background thread. The zh_CN locale uses JPush and every
 * other locale uses GCM. The next screen is CameraPreview if the legal terms were accepted, else
 * Leagl. It is opened by a 3-second delayed step or by registerWebServices on success, and
 * isFinishing stops it from opening twice. When GCM has no ID yet, MainReceiver waits for the
 * registered broadcast before calling the web service.
 */
package com.quatevan.applefaces;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gcm.GCMRegistrar;
import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cLanguage;
import com.quatevan.applefaces.classes.cWebServices;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

	private static final String TAG = "AppleFaces - MainActivity";
	public static final String PROPERTY_REG_ID = "com.quatevan.applefaces.regId";
	private static final String GCM_ACTION_REGISTERED = "com.quatevan.applefaces.registered";
	private Context mContext;
	private cGlobalVariable globalVariable;
	private String SenderID;
	/**
	 * Written on the UI thread and read by the worker threads that call registerWebServices.
	 */
	private String RegisterID;
	private String AndroidID;
	private String AppType;
	/**
	 * Read once in onCreate, so every later screen choice in this activity uses that snapshot.
	 */
	private boolean leaglAgree;
	private MainReceiver receiver;
	private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {
			Log.v(TAG, "onCreate");

			mContext = this;
			AndroidID = cCommonUtil.GetAndroidID(this);
			globalVariable = (cGlobalVariable) getApplicationContext();
			globalVariable.setAndroidID(AndroidID);
			SenderID = globalVariable.getSenderID();
			RegisterID = "";
			AppType = this.getResources().getString(R.string.app_type);

			tvVersion = (TextView) findViewById(R.id.txt_version);
			tvVersion.setText(globalVariable.getVersionName());

			// 注册广播
			IntentFilter filter = new IntentFilter(GCM_ACTION_REGISTERED);
			receiver = new MainReceiver();
			registerReceiver(receiver, filter);

			leaglAgree = globalVariable.getLeaglStatus();

			// 註冊
			Log.d(TAG, Locale.getDefault().toString());
			// Locale.toString gives language_COUNTRY. For example, "zh_HK" or a bare "zh" matches
			// neither Chinese branch and falls to English with GCM.
			if (Locale.getDefault().toString().equals("zh_TW")) { // Traditional Chinese
				globalVariable.language = cLanguage.TRADITIONAL_CHINESE;
				globalVariable.isGCMEnable = true;
				setRegisteringGCM();
			} else if (Locale.getDefault().toString().equals("zh_CN")) { // Simplified Chinese
				globalVariable.language = cLanguage.SIMPLIFIED_CHINESE;
				globalVariable.isGCMEnable = false;
				setRegisteringJPush();
			} else {
				globalVariable.language = cLanguage.ENGLISH;
				globalVariable.isGCMEnable = true;
				setRegisteringGCM();
			}
		} catch (Exception e) {
			// Catches failures while reading the application object, views or resources. A generic
			// message is shown and the activity stays open.
			e.printStackTrace();
			Toast.makeText(
					mContext,
					this.getResources().getString(
							R.string.msg_register_id_invaild),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// JPush is told about pause and resume on every path, including the GCM ones.
		JPushInterface.onPause(mContext);
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(mContext);
		super.onResume();
	}

	/**************************
	 ** Register to JPush Server
	 **************************/
	private void setRegisteringJPush() {
		try {
			JPushInterface.setDebugMode(true);
			JPushInterface.init(this);
			RegisterID = JPushInterface.getRegistrationID(mContext);
			
			// If JPush has no ID yet, no delayed step is posted and nothing here opens the next
			// screen.
			if(!"".equals(RegisterID)) {
				globalVariable.setRegisterID(RegisterID);
				setAppPreferencesValue(mContext, RegisterID);

				// The Handler posts to the UI thread's looper after 3000 ms. The web service call
				// is moved to a new thread because Android forbids network access on the main
				// thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										registerWebServices();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							thread.start();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The next screen opens right after the thread starts, without waiting for
						// the web service result.
						Intent intent = new Intent();
						if (leaglAgree) {
							intent.setClass(MainActivity.this, CameraPreview.class);
						} else {
							intent.setClass(MainActivity.this, Leagl.class);
						}
						startActivity(intent);
						// 结束MainActivity
						finish();
					}
				}, 3000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** GCM Server Start **/
	// Set register to GCM
	private void setRegisteringGCM() throws Exception {
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(mContext);
			// Make sure the manifest is set up properly
			GCMRegistrar.checkManifest(mContext);
			// Get GCM registration id
			RegisterID = GCMRegistrar.getRegistrationId(mContext);
			Log.v(TAG, "setRegisteringGCM, Register ID=" + RegisterID);

			if (RegisterID.equals("")) {
				// Not registered yet; the result arrives through the registered broadcast.
				GCMRegistrar.register(mContext, SenderID);
			} else {
				// Same path as JPush once an ID exists: store it, wait 3 seconds, register in the
				// background, then move on.
				globalVariable.setRegisterID(RegisterID);
				setAppPreferencesValue(mContext, RegisterID);
				// Device is already registered on GCM
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										registerWebServices();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							thread.start();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						Intent intent = new Intent();
						if (leaglAgree) {
							intent.setClass(MainActivity.this,
									CameraPreview.class);
						} else {
							intent.setClass(MainActivity.this,
									Leagl.class);
						}
						startActivity(intent);
						// 结束MainActivity
						finish();
					}
				}, 3000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Without the push service the device can't register, so this is told and the screen
			// closes.
			cCommonUtil.makeTextAndShow(mContext, getResources().getString(R.string.msg_register_id_invaild), Toast.LENGTH_LONG);
			finish();
		}
	}

	private void setUnregisteringGCM() {
		// GCM Unregister
		Intent unregIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0,
				new Intent(), 0));
		startService(unregIntent);
		Log.v("UnRegisteringGCM", "UnregisteringGCM");
	}

	// 删除广播接收器
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
	}

	/** GCM Server End **/

	/** Register Server Start **/
	// Register device to WebService
	private void registerWebServices() throws Resources.NotFoundException,
			Exception {
		// Sends the device ID, push ID, app type, app version name and Android release. The reply
		// is JSON with a "code" and, on failure, a "msg". A missing key makes getString throw
		// JSONException to the caller.
		String jsonString = cWebServices.Register(AndroidID, RegisterID, AppType,
				globalVariable.getVersionName(), // Version
				Build.VERSION.RELEASE); // OS Version
		JSONObject json = new JSONObject(jsonString);
		String code = json.getString("code");

		Log.d(TAG, json.toString());

		// Check code
		if (code.equals("000") || code.equals("001")) {
			// Both "000" and "001" count as success. Where the delayed step has already opened the
			// next screen and finished this one, it is not opened again.
			if (isFinishing()) {
				return;
			}
			Intent intent = new Intent();
			// Uses the same screen choice as the delayed steps, so both paths lead to the same
			// activity.
			if (leaglAgree) {
				intent.setClass(this, CameraPreview.class);
			} else {
				intent.setClass(this, Leagl.class);
			}
			startActivity(intent);
			finish();
		} else {
			Log.v(TAG, "code=" + code);
			Log.v(TAG, json.toString());

			// The server's own "msg" text is shown, then the activity closes without opening
			// another screen.
			cCommonUtil.makeTextAndShow(mContext, json.getString("msg"),
					Toast.LENGTH_LONG);
			finish();
		}
	}

	/** Register Server End **/

	public static void setAppPreferencesValue(Context context, String regID) {
		SharedPreferences share = cCommonUtil.getAppPreferences(context);
		SharedPreferences.Editor shareEditor = share.edit();
		shareEditor.putString("registerid", regID);
		shareEditor.commit();
	}

	// 廣播接收
	private class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "Broadcast Received!");
			// The filter registers only this action, so the check guards against intents with any
			// other action.
			if (intent.getAction().equals(GCM_ACTION_REGISTERED)) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						// The ID is read from the shared application object, not from the intent.
						// It must be stored there before the broadcast is sent, or an empty or
						// stale value is registered.
						RegisterID = globalVariable.getRegisterID();
						try {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// On this path, success in registerWebServices is the only
										// thing that opens the next screen.
										registerWebServices();
									} catch (Exception e) {
										e.printStackTrace();
										// Nothing else opens the next screen on this path, so the error is
										// told and the screen closes.
										cCommonUtil.makeTextAndShow(mContext, getResources().getString(R.string.msg_error_occurs), Toast.LENGTH_LONG);
										finish();
									}
								}
							});

							thread.start();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 3000);
			}
		}
	}

}
