/*
 * Singleton that forwards account, payment, player-info and activity lifecycle calls to a HwSDK
 * object it creates in initChannelManager. Every forwarding method dereferences that object, so
 * initChannelManager must run before login, pay, updatePlayerInfo or any lifecycle hook, or they
 * throw NullPointerException. The static native methods let Java code hand a keyed message to
 * native code: call nativeMessageBegin, add typed fields one by one, then call nativeMessageEnd.
 * GoogleBilling builds its purchase messages in that order.
 */
package com.veldavia.gcld.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavia.common.IChannelManager;
import com.veldavia.gcld.channel.sdk.ChannelConstants;
import com.veldavia.gcld.channel.sdk.HwSDK;

/**
 * 平台管理类
 * 
 */
public class ChannelManager implements IChannelManager {
	/**
	 * Built eagerly when the class loads, so getInstance needs no locking and every caller shares
	 * this one object.
	 */
	private static final ChannelManager instance = new ChannelManager();
	
    /**
     * Static, so it holds the application context passed to the latest initChannelManager call,
     * across the whole process.
     */
    private static Context context;

	private Activity activity;
    private HwSDK channelSdk;

    private final String TAG = "ChannelManager";
	private String appkey = "YOUR_APP_KEY";
	private boolean isInitSuccess = false;
	public int channelId = 0;
	/**
	 * Closes the message opened by nativeMessageBegin; the add methods below put one key and value
	 * each into the open message.
	 */
	public static native void nativeMessageEnd();
	public static native void nativeMessageBegin();
	public static native void nativeAddString(String key, String value);
	public static native void nativeAddInt(String key, int value);
	public static native void nativeAddFloat(String key, float value);
	public static native void nativeAddBoolean(String key, boolean value);
	
	public static ChannelManager getInstance() {
		return instance;
	}

	@Override
	public void initSDK() {
	}
	
	@Override
	public void initChannelManager(Activity activity,Context applicationContext) {
        this.activity = activity;
        ChannelManager.context = applicationContext;

        // Each call builds a fresh HwSDK and drops any earlier one, so calling initChannelManager
        // twice runs the SDK's setup twice.
        this.channelSdk = new HwSDK();
        this.channelSdk.initSDK(activity,applicationContext);

	}

	@Override
	public void login() {
		Log.e(TAG, "@@@ user login ");
        channelSdk.userLogin();
	}

	@Override
	public void logout() {
        channelSdk.userLogout();
    }

	@Override
	public void pay(String uid, String pid,String playerName, String playerLevel, String args) {
		channelSdk.pay(uid, pid,playerName, playerLevel, args);
	}

	@Override
	public void updatePlayerInfo(String uid,String playerId,String level,String nickName,String serverId,String args) {
		channelSdk.updatePlayerInfo(uid,playerId,level,nickName,serverId,args);
	}

	@Override
	public void destorySDK() {

	}

	@Override
	public String getChannelId() {
		// Returns the fixed constant from ChannelConstants, not the channelId field; GoogleBilling
		// sends this value as the "channelId" field of its native message.
		return ChannelConstants.channel;
	}

	/**
	 * The lifecycle hooks below pass the activity's events straight to the SDK; they must be
	 * called from the matching Activity callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent result){
        channelSdk.onActivityResult(requestCode, resultCode, result);
    }

	public void onResume(){
        channelSdk.onResume();
    }

    public void onRestart(){
        channelSdk.onRestart();
    }

    public void onPause(){
        channelSdk.onPause();
    }

    public void onStop(){
        channelSdk.onStop();
    }

    public void onDestroy(){
        channelSdk.onDestroy();
    }
}
