/*
 * Runs the Google Play channel end to end under Robolectric, with GameActivity as host, GameNative
 * recording what reaches the game and IabHelper playing the store. The channel comes from
 * getInstance and HwSDK keeps static fields, so before each test startGame empties the message
 * list and the owned purchases and builds a new activity. Tests then drive ChannelManager and
 * check native messages, the store screen intent, dialogs, toasts and the AppsFlyer log line.
 */
package com.veldavia.gcld.channel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.veldavia.example.GameActivity;
import com.veldavia.example.GameNative;
import com.veldavia.gcld.channel.ChannelManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HwSDKTest {
    /**
     * Purchase takes the sku and token from productId and purchaseToken here; the consume matches
     * purchases on the token t-1.
     */
    static final String PURCHASE = "{\"orderId\":\"o-1\",\"productId\":\"ngames.xtblen.2\",\"purchaseToken\":\"t-1\"}";

    ChannelManager channel = ChannelManager.getInstance();
    ShadowActivity activity;

    @Before
    public void startGame() {
        GameNative.messages.clear();
        IabHelper.ownedPurchases.clear();
        // Creating the activity runs onCreate, and so initChannelManager, again for each test.
        activity = shadowOf(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    @Test
    public void loginThenLogoutTellTheGame() {
        channel.login();
        channel.logout();

        // Login and logout each give exactly one message, in call order.
        assertEquals(2, GameNative.messages.size());
        String[] actions = {"login", "logout"};
        for (int i = 0; i < 2; i++) {
            Map<String, Object> message = GameNative.messages.get(i);
            assertEquals(1, message.get("state"));
            assertEquals("and_tjxs_xinmang_en", message.get("channelId"));
            assertEquals(actions[i], message.get("action"));
        }
    }

    @Test
    public void payStartsTheStoreScreenForAKnownProductOnly() {
        // HwSDK drops the unknown id, so no store screen starts; the known id starts one that
        // carries it as ITEM_ID.
        channel.pay("u1", "ngames.unknown", "Aria", "3", "");
        assertNull(activity.getNextStartedActivityForResult());

        channel.pay("u1", "ngames.xtblen.2", "Aria", "3", "");
        assertEquals("ngames.xtblen.2", activity.getNextStartedActivityForResult().intent.getStringExtra("ITEM_ID"));
    }

    @Test
    public void restoreSendsOwnedPurchasesToTheGame() throws Exception {
        channel.updatePlayerInfo("u1", "p1", "3", "Aria", "s7", "");
        // With nothing owned the inventory query finds no purchase, so nothing is sent.
        assertTrue(GameNative.messages.isEmpty());

        // Behind the purchase check: the store's answer as it reaches GoogleBilling
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("inapp", PURCHASE, "c2lnbmF0dXJlPQ=="));
        // Calling the listener directly means IabHelper's signature check never runs on this
        // signature.
        HwSDK.googleBilling.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), inventory);

        assertEquals(1, GameNative.messages.size());
        Map<String, Object> message = GameNative.messages.get(0);
        assertEquals("googlePlay_purchase", message.get("action"));
        assertEquals("inapp", message.get("purchaseType"));
        assertEquals(PURCHASE, message.get("purchaseData"));
        assertEquals("c2lnbmF0dXJlPQ==", message.get("dataSignature"));
        // The Code fields are URL-encoded: each = becomes %3D, so a signature ending in == ends in
        // %3D%3D.
        assertEquals(URLEncoder.encode(PURCHASE, "UTF-8"), message.get("purchaseDataCode"));
        assertEquals("c2lnbmF0dXJlPQ%3D%3D", message.get("dataSignatureCode"));
    }

    @Test
    public void creditingAVerifiedPurchaseShowsTheGoldAndReportsIt() throws Exception {
        channel.updatePlayerInfo("u1", "p1", "3", "Aria", "s7", "");
        // Owning the purchase lets the consume find token t-1 and remove it.
        IabHelper.ownedPurchases.add(new Purchase("inapp", PURCHASE, "c2lnbmF0dXJlPQ=="));

        HwSDK.receiveServerVerifyResult(PURCHASE, "c2lnbmF0dXJlPQ==");

        assertEquals("Success purchase 325 Gold", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String event = appsFlyerLog();
        // AppsFlyerLib logs the event name, a space, then the values map.
        assertTrue(event, event.startsWith("af_purchase "));
        // Checked with contains, so the test doesn't rely on the order the map prints its entries;
        // u1, Aria and s7 come from updatePlayerInfo above.
        for (String value : new String[] {"af_revenue=4.99", "af_content_id=ngames.xtblen.2",
                "af_customer_user_id=u1", "af_param_1=Aria", "af_param_2=s7", "af_param_3=325"}) {
            assertTrue(event, event.contains(value));
        }
    }

    @Test
    public void thePlayersCancelIsQuiet() {
        channel.pay("u1", "ngames.xtblen.2", "Aria", "3", "");
        ShadowActivity.IntentForResult store = activity.getNextStartedActivityForResult();
        activity.receiveResult(store.intent, Activity.RESULT_CANCELED, null);

        assertTrue(GameNative.messages.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPurchaseSignedByAnotherKeyIsRefused() throws Exception {
        // A fresh RSA key pair signs PURCHASE validly but not with the app's key, so only the key
        // check can reject it.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        // No RESPONSE_CODE extra, which IabHelper reads as OK, so the answer reaches the signature
        // check.
        Intent answer = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        channel.pay("u1", "ngames.xtblen.2", "Aria", "3", "");
        ShadowActivity.IntentForResult store = activity.getNextStartedActivityForResult();
        activity.receiveResult(store.intent, Activity.RESULT_OK, answer);

        assertTrue(GameNative.messages.isEmpty());
        String dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(dialog, dialog.startsWith("Error: Error purchasing: Signature verification failed"));
    }

    @Test
    public void aRestoreWhileAPurchaseIsPendingAsksToRetry() {
        // pay leaves the purchase flow in progress; the restore that updatePlayerInfo starts then
        // fails IabHelper's in-progress check, and the test expects that to end as a toast with
        // nothing sent.
        channel.pay("u1", "ngames.xtblen.2", "Aria", "3", "");
        channel.updatePlayerInfo("u1", "p1", "3", "Aria", "s7", "");

        assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
        assertTrue(GameNative.messages.isEmpty());
    }

    @Test
    public void creditingAPurchaseTheStoreDoesNotOwnIsAnError() {
        channel.updatePlayerInfo("u1", "p1", "3", "Aria", "s7", "");
        // Nothing is owned, so the consume answers item not owned; an error dialog and no
        // AppsFlyer event are expected.
        HwSDK.receiveServerVerifyResult(PURCHASE, "c2lnbmF0dXJlPQ==");

        String dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(dialog, dialog.startsWith("Error: Error while consuming"));
        assertNull(appsFlyerLog());
    }

    /**
     * Returns the first message logged under the AppsFlyer tag, or null if there is none.
     */
    static String appsFlyerLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            return item.msg;
        }
        return null;
    }
}
