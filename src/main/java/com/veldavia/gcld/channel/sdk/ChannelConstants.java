/*
 * Holds the fixed channel string that ChannelManager.getChannelId reports.
 */
package com.veldavia.gcld.channel.sdk;

/**
 * 平台常量类
 * 
 */
public class ChannelConstants {
	public static final String channel = "and_tjxs_xinmang_en";
}
