/*
 * Stands in for the game: its activity, which loads the channel plug-in
 * and hands on its activity events.
 */
package com.veldavia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldavia.gcld.channel.ChannelManager;

/**
 * Each lifecycle override calls the Activity superclass first and then forwards the same event to
 * the ChannelManager instance, so the channel sees events in the order the system delivers them.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the channel both this activity and the application context; GameHost and the tests
        // use setup(), which runs this before any other channel call they make.
        ChannelManager.getInstance().initChannelManager(this, getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store screen's answer reaches the billing code only through this forward; GameHost
        // and the tests deliver their purchase results here through receiveResult.
        ChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelManager.getInstance().onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelManager.getInstance().onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChannelManager.getInstance().onDestroy();
    }
}
