/*
 * Connects the game to the Google Play channel. initSDK builds the GoogleBilling object that pay,
 * updatePlayerInfo, receiveServerVerifyResult and onActivityResult forward to, so it must run
 * first or they throw NullPointerException. Login and logout reach no store: each sends the game
 * one native message. updatePlayerInfo keeps the player's id, name and server for the static
 * getters, then asks the store for owned purchases.
 */
package com.veldavia.gcld.channel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavia.gcld.channel.ChannelManager;

/**
 * 渠道SDK类: Google Play
 * 
 */
public class HwSDK {
    private static final String TAG = "HwSDK";

    /**
     * Package-private; HwSDKTest reaches its inventory listener through it. Replaced on each
     * initSDK call.
     */
    static GoogleBilling googleBilling;

    /**
     * Empty until the first updatePlayerInfo and static, so the values outlive any one HwSDK
     * object; in the tests u1, Aria and s7 reappear in the purchase event.
     */
    private static String userId = "";
    private static String nickName = "";
    private static String serverId = "";

    public void initSDK(Activity activity, Context context) {
        googleBilling = new GoogleBilling();
        googleBilling.init(activity, context);
    }

    // No sign-in SDK on this channel: the game's own account login takes over
    public void userLogin() {
        sendUserAction("login");
    }

    public void userLogout() {
        sendUserAction("logout");
    }

    /**
     * Fields go between begin and end in a fixed order: state 1, the channel id, then the action.
     */
    private void sendUserAction(String action) {
        ChannelManager.nativeMessageBegin();
        ChannelManager.nativeAddInt("state", 1);
        ChannelManager.nativeAddString("channelId", ChannelManager.getInstance().getChannelId());
        ChannelManager.nativeAddString("action", action);
        ChannelManager.nativeMessageEnd();
    }

    public void pay(String uid, String pid, String playerName, String playerLevel, String args) {
        int idx = googleBilling.findIndexByProductId(pid);
        // An id GoogleBilling doesn't know gives a negative index; the call is logged and dropped,
        // with no store screen and no message to the game.
        if (idx < 0) {
            Log.e(TAG, "Unknown product id: " + pid);
            return;
        }
        googleBilling.pay(idx);
    }

    public void updatePlayerInfo(String uid, String playerId, String level, String nickName, String serverId, String args) {
        HwSDK.userId = uid;
        HwSDK.nickName = nickName;
        HwSDK.serverId = serverId;
        // Send purchases that were paid but not yet consumed to the game again
        googleBilling.queryInventoryAsync();
    }

    public static String getUserId() {
        return userId;
    }

    public static String getNickName() {
        return nickName;
    }

    public static String getServerId() {
        return serverId;
    }

    // Called by the game's native side once its server has verified a purchase
    public static void receiveServerVerifyResult(String purchaseData, String dataSignature) {
        // Static, so the game's native side can call it without an instance.
        googleBilling.receiveServerVerifyResult(purchaseData, dataSignature);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleBilling.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The lifecycle hooks do nothing on this channel.
     */
    public void onResume() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
