/*
 * Stands in for the game: the start. It plays one short session as the game would
 * and prints what the game and the player are shown. Run: mvn -B test -Dtest=GameHost
 */
package com.veldavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.veldavia.gcld.channel.ChannelManager;
import com.veldavia.gcld.channel.sdk.HwSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void play() {
        // setup() drives create, start and resume, so onCreate has set up the channel before any
        // call below.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        ChannelManager channel = ChannelManager.getInstance();

        channel.login();
        // Player info goes before pay: IabHelper finishes the restore query at once here, whereas
        // with a purchase flow pending it would fail its in-progress check and end in a retry
        // toast.
        channel.updatePlayerInfo("10001", "p-10001", "12", "Aria", "s3", "");
        channel.pay("10001", "ngames.xtblen.2", "Aria", "12", "");
        ShadowActivity.IntentForResult store = activity.getNextStartedActivityForResult();
        System.out.println("store screen: " + store.intent.getStringExtra("ITEM_ID"));
        // A cancel with no data, which IabHelper reports as the player's cancel, so nothing is
        // sent to the game.
        activity.receiveResult(store.intent, Activity.RESULT_CANCELED, null);

        // Plays the game's server confirming a purchase; the store owns nothing here, so the
        // consume fails and an error dialog is shown.
        HwSDK.receiveServerVerifyResult(
                "{\"orderId\":\"host-1\",\"productId\":\"ngames.xtblen.2\",\"purchaseToken\":\"host-token-1\"}",
                "host-signature");
        channel.logout();
        controller.pause().stop().destroy();

        // Lists every dialog shown during the session, that error included.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
