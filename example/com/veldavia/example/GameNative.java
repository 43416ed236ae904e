/*
 * Stands in for the game's native side: a Robolectric shadow of ChannelManager's
 * native message calls. Each message is printed and kept in messages.
 */
package com.veldavia.example;

import com.veldavia.gcld.channel.ChannelManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these in place of ChannelManager's static native calls wherever this shadow is
 * configured; one message is nativeMessageBegin, any nativeAdd calls, then nativeMessageEnd.
 */
@Implements(ChannelManager.class)
public class GameNative {
    /**
     * Static, so shared by all tests in a run; HwSDKTest clears it before each test.
     */
    public static final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();

    /**
     * Null until the first nativeMessageBegin, so an add before that throws NullPointerException.
     */
    private static Map<String, Object> message;

    @Implementation
    protected static void nativeMessageBegin() {
        // LinkedHashMap keeps keys in insertion order, so the printed message lists them as sent;
        // a new map each time leaves stored messages untouched.
        message = new LinkedHashMap<String, Object>();
    }

    @Implementation
    protected static void nativeAddString(String key, String value) {
        message.put(key, value);
    }

    @Implementation
    protected static void nativeAddInt(String key, int value) {
        message.put(key, value);
    }

    @Implementation
    protected static void nativeAddFloat(String key, float value) {
        message.put(key, value);
    }

    @Implementation
    protected static void nativeAddBoolean(String key, boolean value) {
        message.put(key, value);
    }

    @Implementation
    protected static void nativeMessageEnd() {
        System.out.println("game <- " + message);
        messages.add(message);
    }
}
