package com.quatevan.applefaces;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quatevan.applefaces.classes.cGlobalVariable;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "AppleFaces - GCM";
	private static final String GCM_ACTION_REGISTERED = "com.quatevan.applefaces.registered";
	private cGlobalVariable globalVariable;
	
	@Override
	protected String[] getSenderIds(Context context) {
		return super.getSenderIds(context);
	}

	@Override
	public IBinder onBind(Intent intent) {

		Log.e(TAG, "onBind");
		return super.onBind(intent);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "onStart");
		// onRegistered and onUnregistered use globalVariable, so they rely on onStart having run
		// first.
		globalVariable= (cGlobalVariable) getApplicationContext();
		super.onStart(intent, startId);
	}

	@Override
	// This method require when error occur. parameter: String errorId
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "Register Error.");
		Log.e(TAG, "String: " + errorId);
	}

	@Override
	// This method require when signal come. parameter: Intent Intent
	protected void onMessage(Context context, Intent intent) {
    	// Get a handle to the Notification Manager
        NotificationManager myNotificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
        CharSequence contentTitle = getResources().getString(R.string.app_name);
        CharSequence contentText = intent.getStringExtra("alert");
        
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Extras are added only when "msg" parses. When it is missing or on a JSONException the
        // notification is still posted with no extras.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
        
        //Get Message Content
        String msg = intent.getStringExtra("msg");
        Log.v(TAG, "msg=" + msg);
        try {
			JSONObject obj = new JSONObject(msg == null ? "" : msg);
			String CmID = (String) obj.get("id");
			String CmDesc = (String) obj.get("desc");
			String CmFile = (String) obj.get("file");

			Bundle bundle = new Bundle(); //put Bundle
			bundle.putString("CmID", CmID);
			bundle.putString("CmFile", CmFile);
			bundle.putString("CmDesc", CmDesc);
			
			notificationIntent.putExtras(bundle); 
			
        } catch(JSONException e) {
        	Log.e(TAG, "JSON ERROR");
        	
        	e.printStackTrace();
        }                     
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each message
        // replaces the extras of the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        CharSequence tickerText = getResources().getString(R.string.msg_push_notification);
        
        // Instantiate a Notification: displays an icon in the status bar
        long when = System.currentTimeMillis();
        Notification myNotification = new Notification(R.drawable.ic_launcher, tickerText, when);
        myNotification.icon = R.drawable.ic_launcher;
        
        // DEFAULT_ALL turns on sound, vibration and lights. FLAG_AUTO_CANCEL dismisses the
        // notification when it is tapped.
        myNotification.defaults = Notification.DEFAULT_ALL;
		myNotification.flags = Notification.FLAG_AUTO_CANCEL;
		
        // Define the Notification's expanded message and Intent:
        myNotification.setLatestEventInfo(getApplicationContext(),
                contentTitle,
                contentText,
                contentIntent);

    	// Pass the Notification to the NotificationManager:
        int notifyID = 1;
        // The fixed ID 1 means a new message replaces the shown notification instead of adding
        // another.
        myNotificationManager.notify(notifyID,myNotification);
	}

	@Override
	// This method require when register. parameter: String String pregRegID = regId : take this regId, computer or phone can be send message by server to client.
	protected void onRegistered(Context context, String regId) {
		GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
		
		globalVariable.setRegisterID(regId);
		Log.v(TAG, "Saved regId to global object!!");
		
		// The ID is stored in memory and in preferences before the broadcast, so receivers can
		// read it when they handle the broadcast.
		MainActivity.setAppPreferencesValue(context, regId);
		Log.v(TAG, "Saved regId to SharePreferenced!!");
		
		Intent intent = new Intent(GCM_ACTION_REGISTERED);  
		sendBroadcast(intent);  //send Broadcast
		Log.v(TAG, "Broadcast Sent!");
	}
	

	@Override
	protected void onUnregistered(Context context, String regId) {
		GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
		
		// An empty string stands for "not registered" in both the global object and preferences.
		globalVariable.setRegisterID("");
		Log.v(TAG, "Deleted regId to global object!!");
		
		MainActivity.setAppPreferencesValue(context, ""); 
		Log.v(TAG, "Deleted regId to SharePreferenced!!");
		
		Log.v(TAG, "UnRegister Sucessfully!");
	}
}
