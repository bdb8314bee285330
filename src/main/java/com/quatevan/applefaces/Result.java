/*
 * Shows the latest analysis result held in the application object and lets the user share a radar
 * chart of it. On each resume, a background task reads the stored result, picks a localized gender
 * label, builds an absolute chart URL and decodes a base64 thumbnail. The UI thread then fills the
 * labels and photo and loads the chart page into a JavaScript-enabled WebView. When the page
 * finishes loading, injected script hands the canvas data URL to the bridge object, which writes
 * it as a PNG to one file in the public Pictures directory. The generic share and the Weibo share
 * read that file, the Facebook dialog uses the chart URL, and the file is deleted in onDestroy.
 */
package com.quatevan.applefaces;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cResult;
import com.quatevan.applefaces.classes.cWebServices;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implementing IWeiboHandler.Response lets handleWeiboResponse in onNewIntent deliver the Weibo
 * client's reply to onResponse.
 */
public class Result extends Activity implements View.OnClickListener, IWeiboHandler.Response{
	private static final String TAG = "AppleFaces - result";
	private RelativeLayout parentBar;
	private LinearLayout menuBar;
	private Button btnBack;
	private Button btnShare;
	private Button btnAnalysis;
	private ProgressBar pb;
	private Context mContext;
	
	private ImageButton btnTitle;
    private ImageView ivPhoto;
    private TextView tvGender;
    private TextView tvAge;
    
	private Button btnFacebook;
	private Button btnWeibo;
	
	private WebView webview;
    /**
     * Absolute chart address, set by the background task and read by the Facebook share and the
     * WebView; it stays empty until the first task has run.
     */
    private String chartUrl = "";
	
    /**
     * Every lifecycle callback below is forwarded to this helper so the Facebook share dialog can
     * track its pending call across activity restarts.
     */
    private UiLifecycleHelper uiHelper;
    
    private IWeiboShareAPI mWeiboShareAPI;

    /**
     * Single shared chart file, written by WebAppInterface.processHTML, read by both share buttons
     * and deleted in onDestroy.
     */
    private File tmpImage;

    private cGlobalVariable globalVariable;
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);

		mContext = this;
		// The cast holds only if the manifest declares cGlobalVariable as the application class;
		// otherwise it throws ClassCastException.
		globalVariable = (cGlobalVariable) getApplicationContext(); 
		
		// Back Button
        btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        
        // Share Button
        btnShare = (Button)findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        
        // Next Button
        btnAnalysis = (Button)findViewById(R.id.btn_analysis);
        btnAnalysis.setOnClickListener(this);
        
        // Progress Bar
        pb = (ProgressBar)findViewById(R.id.loadingicon);
        
        menuBar = (LinearLayout)findViewById(R.id.bottom_menu); 
        parentBar = (RelativeLayout)findViewById(R.id.menu_bar);
        
        btnTitle = (ImageButton)findViewById(R.id.btn_title);
        btnTitle.setOnClickListener(this);
        
        ivPhoto = (ImageView)findViewById(R.id.iv_photo);
        tvGender = (TextView)findViewById(R.id.tv_gender);
        tvAge =(TextView)findViewById(R.id.tv_age);
        
        btnFacebook = (Button)findViewById(R.id.btn_share_facebook);
        btnFacebook.setOnClickListener(this);
        
        btnWeibo = (Button)findViewById(R.id.btn_share_weibo);
        btnWeibo.setOnClickListener(this);
    
        // Facebook dialog lifecycle helper
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getResources().getString(R.string.weibo_app_id));
        // Registration must happen before any sendRequest in the Weibo share branch.
        mWeiboShareAPI.registerApp();
        
        // The file name is fixed, so each chart render overwrites the previous one.
        tmpImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "my_skin_chart.png");
        
        webview = (WebView) findViewById(R.id.wv_radar);
        
    	webview.setWebChromeClient(new WebChromeClient());
    	// Exposes the bridge to page script as window.android, the name the injected script in
    	// onPageFinished calls.
    	webview.addJavascriptInterface(new WebAppInterface(mContext), "android");
        WebSettings webSettings = webview.getSettings();  	
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        // After every page load, calls the page's done() function and then passes the canvas
        // element's data URL to processHTML. This assumes the page defines done() and has an
        // element with id canvas.
        webview.setWebViewClient(new WebViewClient(){
        	public void onPageFinished(WebView view, String url){
				view.loadUrl("javascript:done();window.android.processHTML(document.getElementById('canvas').toDataURL());");
        	}
        });
	}
	
	@Override
	public void onBackPressed() {
		// The back key does not finish the activity; it shows the logout prompt instead.
		cCommonUtil.logoutAlerter(mContext);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Runs only when a result exists. Each resume reruns the task and reloads the chart, so
		// the chart file is written again.
		if (globalVariable.latestResult != null) {
			AsyncCallWS task = new AsyncCallWS();
		    task.execute("show");
		} 
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 接收微客户端博请求的信息。
		// 当微博客户端唤起微博时候，如果用户安装了微博客户端，那么会传递相应的数据给微博，微博处理完以后会回传数据给三方应用。
		// 三方应用需要调用此方法来接收微博客户端返回的数据。
		// 执行成功，返回 true，并调用 {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);	
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 are logged as OK, cancel and fail; any other code is ignored.
		switch (baseResp.errCode) {
			case 0:			// 当用户点击“发布”按钮的时候就已经进入了ERR_OK状态。
	       		Log.v(TAG, "WB_ERR_OK");
	       		break;
	       		
	       	case 1:		// 用户收放之后，ERR_CANCEL状态的判断。
	       		Log.v(TAG, "WB_ERR_CANCEL");
	            break;
	            
	       	case 2:		// 失败。
	       		Log.v(TAG, "WB_ERR_FAIL");
	            break;
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	public void onDestroy() {
	    super.onDestroy();
	    
	    // Removes the rendered chart so it does not stay in the shared Pictures folder after the
	    // screen closes.
	    if (tmpImage.exists()) {
	    	tmpImage.delete();
	    }
	    
	    uiHelper.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Hands activity results to the helper so the Facebook dialog can report through this
	    // callback, which only logs.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();	
		cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch (v.getId()) {
			case R.id.btn_title:
				// Open the title ad link.
				Uri uri = Uri.parse(getResources().getString(R.string.app_title_ad_url));
				intent= new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);	
				break;
				
			case R.id.btn_back:
				intent = new Intent();
				intent.setClass(Result.this, CameraPreview.class);
				startActivity(intent);
				// Finishing here keeps the result screen off the back stack, and the same holds
				// for the analysis button below.
				Result.this.finish();
				break;

			case R.id.btn_analysis:
				intent = new Intent();
				intent.setClass(Result.this, Conclusion.class);
				startActivity(intent);
				Result.this.finish();
				break;
				
			case R.id.btn_share:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);

				
			    // Shares whatever chart the file holds at the moment of the tap.
			    Uri imgUri = Uri.fromFile(tmpImage);
			    shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
				shareIntent.setType("image/png");
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.menu_name_share)));
				break;
				
			case R.id.btn_share_facebook:
				// If the Facebook app cannot present the share dialog, the tap does nothing.
				if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
					        .setPicture(chartUrl)
					        .setLink(getResources().getString(R.string.app_domain))
					        .setCaption(getResources().getString(R.string.app_name))
					        .build();
					uiHelper.trackPendingDialogCall(shareDialog.present());
					
				}
				break;
				
				
			case R.id.btn_share_weibo:		
				// Loading chart image and save to SD card for sharing with others.
				webview.loadUrl("javascript:done();window.android.processHTML(document.getElementById('canvas').toDataURL());");
				
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				
				// The buffer is sized from the file length; a missing file has length 0, which
				// gives an empty image array.
				byte[] image=new byte[(int)tmpImage.length()];
				
				try {
					FileInputStream fin=new FileInputStream(tmpImage);
					fin.read(image);
					fin.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				ImageObject imageObj = new ImageObject();
				imageObj.imageData = image;
				imageObj.title = getResources().getString(R.string.chart_title);
				weiboMessage.imageObject = imageObj;
	  
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				// Using the current time in milliseconds gives each request a distinct transaction
				// id.
				request.transaction = String.valueOf(System.currentTimeMillis());
				request.multiMessage = weiboMessage;
	  
				mWeiboShareAPI.sendRequest(request);
				break;
				
			default:
				break;
		}
	}

    private class AsyncCallWS extends AsyncTask<String, Void, Void> 
    {
    	cResult obj; 
    	String gender;
    	Bitmap bmp;
    	
        @Override
        protected Void doInBackground(String... params) 
        {
        	// Only the "show" command fills the fields; any other command leaves obj, gender and
        	// bmp null for onPostExecute.
        	if (params[0].equals("show")) {
        		obj = globalVariable.latestResult;
        		
        		if (obj.getGender().equals("Male")) {
        			gender = getResources().getString(R.string.tv_male);
        		} else {
        			gender = getResources().getString(R.string.tv_female);
        		}
		
        		// Make a full URL from the chart path returned by the server.
				chartUrl = obj.getChartUrl().substring(0, 1).equals("/")
						? cWebServices.SERVER_URL + obj.getChartUrl().substring(1)
						: cWebServices.SERVER_URL + obj.getChartUrl();
				
				try {
					// If decoding throws IOException, bmp stays null and onPostExecute clears the
					// photo.
					byte[] imageAsBytes = cCommonUtil.base64DecodeToBytes(obj.getThumbnail());
	        		bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length); 
				
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}

        	return null;
		}

		@Override
        protected void onPostExecute(Void result) 
        {
			// Runs on the UI thread after doInBackground returns, so views are touched only here
			// and in onPreExecute.
			tvGender.setText(getResources().getString(R.string.tv_gender) + gender);
			tvAge.setText(getResources().getString(R.string.tv_age) + String.valueOf(obj.getAge()));
			ivPhoto.setImageBitmap(bmp);
        	
			// Loading this URL triggers onPageFinished, which in turn saves the chart file.
			webview.loadUrl(chartUrl);
			
        	Log.v(TAG, chartUrl);
			
			pb.setVisibility(View.GONE);
			parentBar.setVisibility(View.VISIBLE);
			btnTitle.setClickable(true);
			
        }

    	@Override
        protected void onPreExecute()
        {
    		// Hides the menu and disables the title button while the task runs; onPostExecute
    		// reverses all three steps.
    		pb.setVisibility(View.VISIBLE);
    		parentBar.setVisibility(View.GONE);
    		btnTitle.setClickable(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) 
        {
        }
    }
    
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void processHTML(String content){
        	Log.d(TAG, content);
        	
        	// Keeps the text after the marker, so "data:image/png;base64,XYZ" yields "XYZ". If the
        	// marker is absent, indexOf returns -1 and the start index is 6, so only the first six
        	// characters are dropped.
        	String base64 = content.substring(content.indexOf("base64,") + 7);
        	
        	Log.d(TAG, base64);
        	
        	try {
        		byte[] chartBytes = cCommonUtil.base64DecodeToBytes(base64);
        		Bitmap chartbmp = BitmapFactory.decodeByteArray(chartBytes, 0, chartBytes.length);

    			// Opening the stream truncates any chart already in the file.
    			FileOutputStream out = new FileOutputStream(tmpImage);

           		// PNG is lossless, so the quality value of 100 has no effect on the output.
           		chartbmp.compress(Bitmap.CompressFormat.PNG, 100, out);
           		out.close();
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

        }
    }
}
