/*
 * Lets the user take a photo with the camera app or pick one from the gallery, shows a scaled-down
 * preview, and uploads it for analysis. onClick starts the camera or picker, and onActivityResult
 * loads the image into bm and switches the screen to preview mode through menuChange. The rotate
 * buttons replace bm with a turned copy, and confirm runs AsyncCallWS. That task encodes bm as
 * base64 PNG, reads the server's code, and on success stores a cResult in the shared
 * cGlobalVariable before opening Result. bm, afterTaken and TimeOutStatus are shared between these
 * callbacks, so an image must be loaded before rotate or confirm can work.
 */
package com.quatevan.applefaces;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatevan.applefaces.classes.cCommonUtil;
import com.quatevan.applefaces.classes.cGlobalVariable;
import com.quatevan.applefaces.classes.cResult;
import com.quatevan.applefaces.classes.cWebServices;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class CameraPreview extends Activity implements View.OnClickListener {
	private static final String TAG = "AppleFaces - Camera";
	/**
	 * Request codes that let onActivityResult tell a camera capture from a gallery pick; each must
	 * stay distinct.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAMERA_ROLL_ACTIVITY_REQUEST_CODE = 200; 

	private Button btnCamera, btnCameraRoll, btnConfirm, btnCancel;
	private ImageButton btnTake, btnClockwise, btnCounterClockwise;
	private ImageButton btnTitle;
	private LinearLayout menuBar, confirmBar;
	private RelativeLayout parentBar;
	/**
	 * Holds the MediaStore row the camera writes into, or the content URI the gallery returned.
	 */
	private Uri uriMyImage;
	private ImageView ivPhoto;
	private TextView tvTake;
	/**
	 * The image currently shown; it is the bitmap rotated by rotateImage and compressed for
	 * upload.
	 */
	private Bitmap bm;
	private Context mContext;
	private float rotateAngle = 0;
	private int screenWidth;
	/**
	 * True while a loaded image is on screen; menuChange and onResume use it to pick between take
	 * mode and preview mode.
	 */
	private boolean afterTaken;
	private cGlobalVariable globalVariable;
	private ProgressBar pb;
	/**
	 * Written by the background upload and read in onPostExecute; it is set by any exception, not
	 * only by timeouts.
	 */
	private boolean TimeOutStatus;  	
	private String lang = "en";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camerapreview);
		mContext = this;
		// The application object is cGlobalVariable, which carries the language, device ID and
		// latest result across activities.
		globalVariable = (cGlobalVariable) getApplicationContext();

		btnCamera = (Button) findViewById(R.id.btn_camera);
		btnCamera.setOnClickListener(CameraPreview.this);

		btnCameraRoll = (Button) findViewById(R.id.btn_cameraroll);
		btnCameraRoll.setOnClickListener(CameraPreview.this);

		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(CameraPreview.this);

		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(CameraPreview.this);
		
	   
	    TimeOutStatus = false;
	    
		pb = (ProgressBar) findViewById(R.id.loadingicon);
		
		menuBar = (LinearLayout) findViewById(R.id.bottom_menu);
		confirmBar = (LinearLayout) findViewById(R.id.confirm_menu);
		parentBar = (RelativeLayout) findViewById(R.id.menu_bar);
		
		btnTake = (ImageButton) findViewById(R.id.btn_take);
		btnTake.setOnClickListener(CameraPreview.this);

		btnTitle = (ImageButton) findViewById(R.id.btn_title);
		btnTitle.setOnClickListener(CameraPreview.this);

		btnClockwise = (ImageButton) findViewById(R.id.btn_clockwise);
		btnClockwise.setOnClickListener(CameraPreview.this);

		btnCounterClockwise = (ImageButton) findViewById(R.id.btn_counterclockwise);
		btnCounterClockwise.setOnClickListener(CameraPreview.this);

		ivPhoto = (ImageView) findViewById(R.id.iv_photo);
		tvTake = (TextView) findViewById(R.id.tv_take);

		// Element 0 of the returned size is used as the screen width when choosing the preview
		// scale type.
		int[] displaySize = cCommonUtil.getScreenSize(mContext);
		screenWidth = displaySize[0];
		afterTaken = false;
		
		// Language string sent with every upload request.
		lang = globalVariable.LanguageString(globalVariable.language);
	}

	@Override
	public void onBackPressed() {
		// Back presses go to cCommonUtil.logoutAlerter, and super is not called, so the default
		// finish does not run.
		cCommonUtil.logoutAlerter(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the saved mode so that coming back to this screen shows the layout that
		// matches whether an image is loaded.
		menuChange(afterTaken);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixel memory unless the cancel button has already recycled it.
		if(bm!=null && !bm.isRecycled()){
			bm.recycle();
		}
		super.onDestroy();
	}

	/**
	 * Preview mode shows the photo, rotate buttons and confirm bar, and hides the take prompt and
	 * bottom menu; take mode does the opposite.
	 */
	private void menuChange(boolean isTaken){
		if(isTaken){
			ivPhoto.setVisibility(View.VISIBLE);
			btnClockwise.setVisibility(View.VISIBLE);
			btnCounterClockwise.setVisibility(View.VISIBLE);
			tvTake.setVisibility(View.GONE);
			btnTake.setVisibility(View.GONE);
			menuBar.setVisibility(View.GONE);
			confirmBar.setVisibility(View.VISIBLE);
		}else{
			ivPhoto.setVisibility(View.GONE);
			btnClockwise.setVisibility(View.GONE);
			btnCounterClockwise.setVisibility(View.GONE);
			tvTake.setVisibility(View.VISIBLE);
			btnTake.setVisibility(View.VISIBLE);
			menuBar.setVisibility(View.VISIBLE);
			confirmBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera either returns a small bitmap in the "data" extra or writes the full image to
		// uriMyImage, which was set before launch. In that case data is null or has no "data" extra
		// and the image is read back from the URI.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				afterTaken = true;
				// The same extra is read twice: once for the view and once for bm, which later
				// rotation and upload use.
				if (data != null && data.hasExtra("data")) {
					ivPhoto.setImageBitmap(data.getParcelableExtra("data"));
					bm = data.getParcelableExtra("data");
				} else {
					try {
						bm = getThumbnail(uriMyImage);
						ivPhoto.setImageBitmap(bm);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// An image that can't be read is reported and the take prompt stays. One at least
					// as wide as the screen is fitted whole. A narrower one is cropped to fill the view.
					if (bm == null) {
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
						afterTaken = false;
					} else if (bm.getWidth() >= screenWidth) {
						ivPhoto.setScaleType(ScaleType.CENTER_INSIDE);
					} else {
						ivPhoto.setScaleType(ScaleType.CENTER_CROP);
					}
				}

				menuChange(afterTaken);
			} else if (resultCode == RESULT_CANCELED) {
				// The camera was cancelled, so the empty MediaStore row inserted in onClick is
				// deleted to avoid leaving a blank image entry.
				getContentResolver().delete(uriMyImage, null, null);
			} else {
				cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
			}
		} 

		if (requestCode == CAMERA_ROLL_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				afterTaken = true;
				// The picked image's URI replaces uriMyImage, so a later camera cancel would
				// delete a row that onClick inserts afresh.
				uriMyImage = data.getData();
				try {
					bm = getThumbnail(uriMyImage);
					ivPhoto.setImageBitmap(bm);
					// The view is then pointed at the full URI, so the screen shows the picker's
					// image rather than the 320-pixel thumbnail, while bm stays the thumbnail.
					ivPhoto.setImageURI(uriMyImage);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bm == null) {
					cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
					afterTaken = false;
				} else if (bm.getWidth() >= screenWidth) {
					ivPhoto.setScaleType(ScaleType.CENTER_INSIDE);
				} else {
					ivPhoto.setScaleType(ScaleType.CENTER_CROP);
				}
				menuChange(afterTaken);
			} else if (resultCode == RESULT_CANCELED) {
			} else {
				cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_camera_error), Toast.LENGTH_SHORT);
			}
		}
	}

	private Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
		Bitmap thumbnail = null;
		// Target for the longer side; the image is downsampled by a power of two until it is near
		// this size.
		int size = 320;
		InputStream input = this.getContentResolver().openInputStream(uri);
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;//Limit inJustDecodeBounds to true, resolve the size of the image is not read directly in memory
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		// The bounds pass consumes the stream, so it is closed here and a new one is opened for
		// the real decode.
		input.close();

		// BitmapFactory reports -1 when it cannot parse the data, so the caller gets null and
		// shows the camera error.
		if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
			return thumbnail;
		}
		
		int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
		Log.v(TAG, "originalSize" + originalSize);
		Log.v(TAG, "THUMBNAIL_SIZE"+size);
		
		// originalSize / size is integer division: a 4000 by 3000 photo gives 4000 / 320 = 12, so
		// ratio is 12.0. Images of 320 pixels or less keep a ratio of 1.0.
		double ratio = (originalSize > size) ? (originalSize / size) : 1.0;

		Log.v(TAG,"ratio:"+ratio);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Continuing the example, ratio 12.0 becomes inSampleSize 8, decoding about 500 by 375
		// pixels.
		bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		input = this.getContentResolver().openInputStream(uri);
		thumbnail = BitmapFactory.decodeStream(input, null, bitmapOptions);
		Log.v(TAG,"thumbnail width:"+thumbnail.getWidth());
		Log.v(TAG,"thumbnail height:"+thumbnail.getHeight());
		
		input.close();
		return thumbnail;
	}

	private static int getPowerOfTwoForSampleRatio(double ratio) {
		// highestOneBit rounds down to a power of two, so 12 becomes 8 and 3 becomes 2. A ratio
		// below 1 floors to 0, and that case is mapped to 1 (no downsampling).
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if (k == 0)
			return 1;
		else
			return k;
	}

	@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_take:
				case R.id.btn_camera:
					// Inserting an empty row gives a content URI for the camera to write the full
					// image into; onActivityResult deletes it again if the user cancels.
					uriMyImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new ContentValues());
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// When EXTRA_OUTPUT is given, the camera usually returns no bitmap extra,
					// which is why onActivityResult falls back to reading uriMyImage.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
					startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	
					break;
	
				case R.id.btn_cameraroll:
					Intent intent_cameraroll = new Intent(Intent.ACTION_GET_CONTENT);
					intent_cameraroll.setType("image/*");
					startActivityForResult(intent_cameraroll, CAMERA_ROLL_ACTIVITY_REQUEST_CODE);
	
					break;
	
				case R.id.btn_confirm:
					// Each press starts a new task; onPreExecute hides the menu bar holding this
					// button until the task ends.
					AsyncCallWS task = new AsyncCallWS();
					task.execute("upload");
					cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_preparing_upload), Toast.LENGTH_LONG);
					break;
	
				case R.id.btn_cancel:
					afterTaken = false;
					ivPhoto.setImageBitmap(null);
	
					// After recycling, bm still references the freed bitmap; only the view is
					// cleared to null.
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
					}
	
					menuChange(afterTaken);
					break;
	
				case R.id.btn_title:
					Uri uri = Uri.parse(getResources().getString(R.string.app_title_ad_url));
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
	
					break;

				case R.id.btn_clockwise:
				    rotateImage(true);

					break;
	
				case R.id.btn_counterclockwise:
					rotateImage(false);

					break;
			}
		}
	private void rotateImage(boolean isClockwise){
		// Needs a loaded bm; the rotate buttons are only visible in preview mode.
		int w = bm.getWidth();
		int h = bm.getHeight();
			// rotateAngle is not updated: each call turns the current bitmap by a further 90 degrees
			float angle;
			if(isClockwise){
				angle = rotateAngle + 90;
			}
			else{
				angle = rotateAngle - 90;
			}
					
			Log.v(TAG,"w=" +w);
			Log.v(TAG,"h=" +h);
			Matrix mtx = new Matrix();
			// A 90-degree turn makes createBitmap swap the sides, so a 640 by 480 bitmap becomes
			// 480 by 640; filtering is on to smooth the resampling.
			mtx.postRotate(angle);
			// Create new Bitmap 
			bm = Bitmap.createBitmap(bm, 0, 0, w, h, mtx, true);			
			
			ivPhoto.setImageBitmap(bm);
	}
	private class AsyncCallWS extends AsyncTask<String, Void, Void> {
		private JSONObject obj;
		private int rtnValue = 0;
		private String rtnJSON = "";
		
		@Override
		protected Void doInBackground(String... params) {
			try{
				// Reset at the start of each run, so a failure on an earlier upload does not block
				// this one.
				TimeOutStatus = false;
				
				if (params[0].equals("upload")){
				    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    
				    // PNG is lossless, so the quality argument of 100 has no effect on the output.
				    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				    // The photo travels as base64 text together with the language and the device
				    // ID from cGlobalVariable.
				    rtnJSON = cWebServices.UploadPhoto(lang, globalVariable.getAndroidID(), cCommonUtil.base64Encode(baos.toByteArray()));
				    baos.close();
				    Log.v(TAG, "UploadPhoto=" + rtnJSON);
					obj = new JSONObject(rtnJSON);
					String resultCode = obj.getString("code");
					// Maps the server's string code to rtnValue: "000" gives 0, "201" to "204"
					// keep their number, and any other code gives 9.
					if (resultCode.equals("000")) {
						rtnValue = 0;
					} else if (resultCode.equals("201")) {
						rtnValue = 201;
					} else if (resultCode.equals("202")) {
						rtnValue = 202; 
					} else if (resultCode.equals("203")) {
						rtnValue = 203; 
					} else if (resultCode.equals("204")) {
						rtnValue = 204; 
					}else{
						rtnValue = 9;
					}
				}
	    		
		    }catch (SocketTimeoutException e) { 
		    	TimeOutStatus = true;
		        e.printStackTrace();
		        
		    } catch (Exception e){ 
		    	// Upload, JSON parse and missing-key failures all take this path, so onPostExecute
		    	// shows the generic error.
		    	TimeOutStatus = true;
		    	e.printStackTrace();
		    }			
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values){
		}

		@Override
		protected void onPostExecute(Void result) {
			try{ 
				// Each rtnValue has its own branch below; only 0 leaves this screen.
				if (!TimeOutStatus){
					if (rtnValue == 0){
						cCommonUtil.makeTextAndShow(mContext, getResources().getString(R.string.msg_completed), Toast.LENGTH_SHORT);
						//take result and send to result activity.
						try{
							cResult item = new cResult();

							// Every listed key must be present in "result"; if one is missing or
							// has the wrong type, the catch below skips storing the result and
							// navigation.
							item.setID(obj.getJSONObject("result").getInt("id"));
							item.setBrightnessValue(obj.getJSONObject("result").getInt("brightnessValue"));
							item.setCleanValue(obj.getJSONObject("result").getInt("cleanValue"));
							item.setGender(obj.getJSONObject("result").getString("gender"));
							item.setHealthValue(obj.getJSONObject("result").getInt("healthValue"));
							item.setAge(obj.getJSONObject("result").getInt("age"));
							item.setAgeRange(obj.getJSONObject("result").getInt("ageRange"));							
							item.setSoftnessValue(obj.getJSONObject("result").getInt("softnessValue"));
							item.setYoungValue(obj.getJSONObject("result").getInt("youngValue"));
							item.setThumbnail(obj.getJSONObject("result").getString("thumbnailValue"));
							item.setChartUrl(obj.getJSONObject("result").getString("radarChart"));
							item.setConclusion(obj.getJSONObject("result").getString("conclusion"));
							
							// Result reads the outcome from this shared field rather than from the
							// intent.
							globalVariable.latestResult = item;
							
							Intent intent = new Intent();
							// Brings an existing Result activity forward instead of stacking a new
							// copy.
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.setClass(CameraPreview.this, Result.class);
							startActivity(intent);
							
							// Finishing removes this screen, so back from Result does not return
							// to the preview.
							finish();
						}catch(Exception ex){
							ex.printStackTrace();
						}						
												
					}
					//201/have glasses
					//202/smile too much
					//203/no humen
					//204/too many people
					if (rtnValue == 201){
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_have_glasses), Toast.LENGTH_SHORT);
					}
					if (rtnValue == 202){
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_smile_too_much), Toast.LENGTH_SHORT);
					}
					if (rtnValue == 203){
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_no_humen), Toast.LENGTH_SHORT);
					}
					if (rtnValue == 204){
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_too_many_people), Toast.LENGTH_SHORT);
					}
					if (rtnValue == 9){
						cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_error_occurs), Toast.LENGTH_SHORT);
					}
							
				}else{
					cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_error_occurs), Toast.LENGTH_SHORT);
				}

			}catch(Exception ex){
				ex.printStackTrace();
				cCommonUtil.makeTextAndShow(mContext, mContext.getResources().getString(R.string.msg_error_occurs), Toast.LENGTH_SHORT);				
			}
			finally{
				// Runs on every outcome, including exceptions, so the controls hidden in
				// onPreExecute always come back.
				pb.setVisibility(View.GONE);
				btnClockwise.setVisibility(View.VISIBLE);
		        btnCounterClockwise.setVisibility(View.VISIBLE); 			
				parentBar.setVisibility(View.VISIBLE);
				btnTitle.setClickable(true);
			}
		}

		@Override
		protected void onPreExecute() {
			// Hides the menus and disables the title button while the upload is in flight, so
			// neither can be pressed until onPostExecute restores them.
			pb.setVisibility(View.VISIBLE);
			btnClockwise.setVisibility(View.GONE);
	        btnCounterClockwise.setVisibility(View.GONE); 			
			parentBar.setVisibility(View.GONE);
			btnTitle.setClickable(false);
		}
	}
}
