/*
 * Declares what a channel layer offers the game: setup with an activity and application context,
 * login, logout, payment, player-info updates, teardown through destorySDK and the channel id.
 */
package com.veldavia.common;

import android.app.Activity;
import android.content.Context;

/**
 * 平台管理接口
 * 
 */
public interface IChannelManager {
	void initSDK();

	void initChannelManager(Activity activity, Context applicationContext);

	void login();

	void logout();

	void pay(String uid, String pid, String playerName, String playerLevel, String args);

	void updatePlayerInfo(String uid, String playerId, String level, String nickName, String serverId, String args);

	void destorySDK();

	String getChannelId();
}
