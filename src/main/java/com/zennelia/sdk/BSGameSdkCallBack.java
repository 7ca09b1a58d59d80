/*
 * Sends results to the Unity game object named by Target_Camera through
 * UnityPlayer.UnitySendMessage. callback wraps a numeric code and a message into a JSON string
 * with "code" and "message" keys and delivers it to the given Unity method.
 */
package com.zennelia.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class BSGameSdkCallBack {
	
	public static final String Target_Camera="SDKManager_BUMA";
	private static final String TAG = "Unity3DCallback";

	public static void unity3dSendMessage(String callbackMethod,String message){
		Log.d(TAG, "send message to Unity3D, message data ="+message.toString());
		UnityPlayer.UnitySendMessage(Target_Camera, callbackMethod, message);
	}

	public static void callback(String method, int code,Object message) {
	        try {
	            JSONObject json =  new JSONObject();
	            json.put("code", code);
	            json.put("message", message);
	            unity3dSendMessage(method, json.toString());
	        } catch (Throwable e) {
	            e.printStackTrace();
	            Log.e(TAG, e.getMessage(), e);
	        }

	    }
}
