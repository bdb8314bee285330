/*
 * Shows a legal text in a WebView and stores the user's answer in the shared application object.
 * Agreeing marks the terms as accepted, opens CameraPreview and closes this screen. Disagreeing
 * marks them as refused and goes the same way as the back button, which hands off to
 * cCommonUtil.logoutAlerter.
 */
package com.quatevan.applefaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;

public class Leagl extends Activity implements View.OnClickListener  {

	private static final String TAG = "AppleFaces - leagl";
	private Context mContext;
	private Button btnAgree;
	private Button btnDisagree;
	private ImageButton btnTitle;
	private cGlobalVariable globalVariable;
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leagl);
		
		mContext = this;
		
		// The cast assumes the manifest declares cGlobalVariable as the application class; any
		// other class throws ClassCastException here.
		globalVariable = (cGlobalVariable) getApplicationContext();

		btnAgree = (Button) findViewById(R.id.btn_agree);
		btnAgree.setOnClickListener(this);
		
		btnDisagree = (Button) findViewById(R.id.btn_disagree);
		btnDisagree.setOnClickListener(this);
		
		btnTitle = (ImageButton) findViewById(R.id.btn_title);
		btnTitle.setOnClickListener(this);
		
		webview = (WebView) this.findViewById(R.id.wv_leagl);
		// The URL is a string resource, so the shown text can change without changing code.
		webview.loadUrl(this.getResources().getString(R.string.app_leagl));
		
	}

	@Override
	public void onBackPressed() {
		// Replacing the default back handling means this screen is never finished directly by the
		// back button.
		cCommonUtil.logoutAlerter(mContext);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_disagree:
			globalVariable.setLeaglStatus(false);
			this.onBackPressed();
			break;
		case R.id.btn_agree:
			globalVariable.setLeaglStatus(true);
			
			Intent intent = new Intent();
			intent.setClass(Leagl.this, CameraPreview.class);
			startActivity(intent);
			// Finishing after startActivity drops this screen from the back stack, so back from
			// the camera screen does not return here.
			finish();
			break;
		default:
			break;
		}
	}

}
