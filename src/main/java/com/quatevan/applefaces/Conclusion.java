/*
 * Shows the analysis conclusion page for the most recent result in a WebView. It builds the page
 * address from cWebServices.SERVER_URL and the conclusion path stored in
 * cGlobalVariable.latestResult. Its confirm button leads to Result, and back presses go to the
 * logout prompt.
 */
package com.quatevan.applefaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cResult;
import com.quatevan.applefaces.classes.cWebServices;

public class Conclusion extends Activity implements View.OnClickListener{
	private static final String TAG = "AppleFaces - conclusion";
	private Context mContext;
	private cGlobalVariable globalVariable;
	private Button btnConfirm;
	private ImageButton btnTitle;
	private WebView webview;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conclusion);
		
		mContext = this;
		globalVariable = (cGlobalVariable) getApplicationContext();
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		
		btnTitle = (ImageButton) findViewById(R.id.btn_title);
		btnTitle.setOnClickListener(this);
		
		webview = (WebView) findViewById(R.id.wv_conclusion);
		
		// Nothing is loaded when no result has been stored, and the WebView stays blank.
		if (globalVariable.latestResult != null) {
			String u = "";
			cResult obj = globalVariable.latestResult;
			
			// One leading slash is removed before the path is appended, so "/page/1" becomes
			// SERVER_URL + "page/1"; a path without the slash is appended as it is.
			if (obj.getConclusion().substring(0, 1).equals("/")) {
				u = cWebServices.SERVER_URL + obj.getConclusion().substring(1);
			} else {
				u = cWebServices.SERVER_URL + obj.getConclusion();
			}
			Log.v(TAG, u);
			
			webview.loadUrl(u);
		}
	}
	
	@Override
	public void onBackPressed() {
		// As in the other screens, back presses go to cCommonUtil.logoutAlerter instead of the
		// default finish.
		cCommonUtil.logoutAlerter(mContext);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Opens Result and finishes this screen, so back from Result does not return here.
			Intent intent = new Intent();
			intent.setClass(Conclusion.this, Result.class);
			startActivity(intent);
			finish();
			
			break;
		}
	}
}
