/*
 * Runs Google Play in-app purchases through IabHelper and checks them with native code before it
 * consumes them. init sets up the helper on the UI thread and sets iap_is_ok once setup succeeds.
 * pay starts a purchase. The purchase listener, or an inventory query, sends the purchase JSON and
 * signature to native code through requestServerVerify. Native code then calls
 * receiveServerVerifyResult, which consumes the purchase. The consume listener shows the gold
 * granted and reports revenue to AppsFlyer. skus, golds and moneys are parallel arrays, and
 * m_purchaseType carries the type from the send step to the consume step.
 */
package com.veldavia.gcld.channel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.veldavia.gcld.channel.ChannelManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GoogleBilling {
    // Debug tag, for logging
    static final String TAG = "billingTAG";

    // Product ids; golds and moneys hold the matching gold amount and price at the same index
    private String[] skus= {
            "ngames.xtblen.1",
            "ngames.xtblen.2",
            "ngames.xtblen.3",
            "ngames.xtblen.4",
            "ngames.xtblen.5",
            "ngames.xtblen.6",
            "ngames.xtblen.7",
            "ngames.xtblen.8"};
    
    /**
     * Gold granted per product, at the same index as skus: index 2, "ngames.xtblen.3", grants 650.
     * This array must keep the same length and order as skus, because the lookups read it at the
     * index where the sku matched.
     */
    private int[] golds = {
    		65,
    		325,
    		650,    		
    		975,
    		1300,
    		1950,
    		3250,
    		6500};

    /**
     * Price per product, at the same index as skus, reported to AppsFlyer as af_revenue: index 7
     * maps to 99.99.
     */
    private double[] moneys = {
    		0.99D,
    		4.99D,
    		9.99D,    		
    		14.99D,
    		19.99D,
    		29.99D,
    		49.99D,
    		99.99D};

    /**
     * Set to true only by a successful setup callback. Until then pay shows a hint dialog and
     * queryInventoryAsync does nothing.
     */
    private boolean iap_is_ok = false;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    /**
     * pay writes this on the calling thread, and the Runnable that pay posts reads it later on the
     * UI thread.
     */
    private String m_itemID = "";
    /**
     * Written by every requestServerVerify and read when receiveServerVerifyResult builds the
     * Purchase, so the consume step uses the type of the message sent last.
     */
    private String m_purchaseType = "";
    /**
     * Copied into fields so the posted Runnable in receiveServerVerifyResult can read them.
     */
    private String m_purchaseData = "";
    private String m_dataSignature = "";

    private Activity activity;
    private Context context;

    public void init(final Activity pActivity, Context pContext) {
        context = pContext;
        activity = pActivity;
        // The helper is created and set up inside this posted Runnable, so init returns first.
        // mHelper stays null until the Runnable runs, and iap_is_ok stays false until setup
        // finishes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Public key the helper uses to check the signature of each purchase.
                String base64EncodedPublicKey="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAps0hfKq60NEiU8YJtMMqTJnC4aVFFej+JxOVWQFjHbUG97OaKPxjTHS4YwgwZmUoVTNM6MRHemmp7WGxNmKUQhH6PnCA4RcJE/Q2H+RTx0KNa4zsCJwJzrunbtbknZoBwg0VYYhdhdGeN+QxXzFjW16S+pRoVgOkevskizXBNBQDUv2KhUsTGUHSOrD1g5tyNQ7M9nPnHEAAXNQTIzYTk7U4RMPmZ63DUbvnjX2kWcJAfKAku9T108Tu4i1pHVpwuCSCaMsh8zgS/NgB9ggRTr6ONntd6+LrCqEv/QwqELwCdhwqkVfN8XQfM1Ky3TsT/CN1J13Ulxx4iR48dSsxVwIDAQAB";

                // Create the helper, passing it our context and the public key to verify signatures with
                mHelper = new IabHelper(context, base64EncodedPublicKey);

                // enable debug logging (for a production application, you should set this to false).
                mHelper.enableDebugLogging(true);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                Log.e(TAG, "debug Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.e(TAG, "debug Setup finished.");

                        // On failure iap_is_ok stays false, so later payments get the hint dialog
                        // instead of a purchase flow.
                        if (!result.isSuccess()) {
                            // Oh no, there was a problem.
                            complain("Problem setting up in-app billing: " + result);
                        } else {
                            iap_is_ok = true;
                            Log.e(TAG, "debug Setup successful. Querying inventory.");
                        }
                    }
                });
            }
        });

    }
    
    /**
     * Posts an inventory query to the UI thread. It is skipped silently before setup succeeds. If
     * the helper throws IllegalStateException, the user sees a retry toast and the query is not
     * made.
     */
    public void queryInventoryAsync() {
    	Log.e("debug", "debug -> " + "queryInventoryAsync");
    	activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (iap_is_ok) {
            	try {
    				mHelper.queryInventoryAsync(mGotInventoryListener);
    			} catch (IllegalStateException ex) {
    				Toast.makeText(activity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
    			}
            	}
            }
        });
    }

    /**
     * idx must be 0 to 7, or skus[idx] throws before anything is posted. mHelper must already
     * exist, so init's Runnable must have run first. flagEndAsync clears the helper's busy flag so
     * a stale earlier operation does not block this launch.
     */
    public void pay(int idx) {
    	mHelper.flagEndAsync();
    	m_itemID = skus[idx];
    	activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (iap_is_ok) {
                    try {
                        mHelper.launchPurchaseFlow(activity, m_itemID, RC_REQUEST,
                                mPurchaseFinishedListener);
                    } catch (IllegalStateException e) {
                        Toast.makeText(activity, "Please retry in a few seconds.", Toast.LENGTH_SHORT)
                                .show();
                        // Clears the busy flag again after a rejected launch so the next pay
                        // attempt can start.
                        mHelper.flagEndAsync();
                    }
                } else {
                    showMessage("Hint", "Failed to initialize the Google Play, the current can not pay, please make sure your area has support the payment or restart the game to try again!");
                }
            }
        });    	
    }

    /**
     * Sends a fixed sample purchase through the same native message path as a real one.
     */
    public void test() {
        Log.e("debug", "debug -> " + "test");
        
        String purchaseData = "{\"orderId\":\"12999763169054705758\",\"packageName\":\"com.wegames.gameofpower.and\",\"productId\":\"com.cocoachina.gongchenglvedi.m.iap.tier1\",\"purchaseTime\":1396500116632,\"purchaseState\":0,\"purchaseToken\":\"mdfgomjfmgkmnfmgiofjbofg.AO-J1OxpxgRgJ-ppC-mxVp2D6ysyHnhxTaIHP0VZoLNl1ZMLneKkQ4wGQWSq-oiwk3YCbXahNNfUsJ8SxV0okg2nTGz1PIIY8MxDWhzqadLqnAvOce0gQu9cT1hJV3gVe6eEIWDe15TEyBV_2FwURvymL1zDIc1dpqPLGh8ppFjOhnFU_xIShF8\"}";
        String dataSignature = "PO/eWMnIU1MDDTi7OG/1k/XNAD2gh3ZLEMIfzSorQqQqEAzkd4yk3EZ9oAJ+wE6tzGWv+ieN6DpaLbVk4PMF3RSmumSyKU+QHSalllQA2d1hTSL6OAYu113Tpj8i0NPk6SvSicavLRg2a+XkJIYfbxmbu7syp7TCVFQ8ONr+TgAWoUSoqCLi7NoMr+QWif50T0ax2U5ybnQs95VqKMAmz7RIZEt3kcNAPzqUsraswF2/ZJK/Pw1EdLTIschsLWVkKrSHumRenH/F6tDfLE7qcvtTXKMLDLCRVuWqwAWYHOQgTtRefgFY2fi4+lAp7MCpSR8KB3WraLUISitQMnNk6w==";

        requestServerVerify("inapp", purchaseData, dataSignature);
    }

    /**
     * Sends one native message with state 1, the channel id and action, the raw purchase JSON and
     * signature, and URL-encoded copies of both. Encoding turns '+' into %2B, '/' into %2F and '='
     * into %3D, so a base64 signature survives being placed in a query string.
     */
    public void requestServerVerify(String purchaseType, String purchaseData, String dataSignature) {
        Log.e(TAG, "debug -> " + "requestServerVerify");

        Log.e(TAG, "debug -> " + "purchaseData :" + purchaseData);
        Log.e(TAG, "debug -> " + "dataSignature :" + dataSignature);

        m_purchaseType = purchaseType;


        ChannelManager.nativeMessageBegin();
        ChannelManager.nativeAddInt("state",1);
        ChannelManager.nativeAddString("channelId", ChannelManager.getInstance().getChannelId());
        ChannelManager.nativeAddString("action", "googlePlay_purchase");
        ChannelManager.nativeAddString("purchaseType", purchaseType);
        ChannelManager.nativeAddString("purchaseData", purchaseData);
        ChannelManager.nativeAddString("dataSignature", dataSignature);
        try {
            ChannelManager.nativeAddString("purchaseDataCode", URLEncoder.encode(purchaseData, "UTF-8"));
            ChannelManager.nativeAddString("dataSignatureCode", URLEncoder.encode(dataSignature, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ChannelManager.nativeMessageEnd();
    }

    /**
     * Called when native code has accepted a purchase. It stores the data, then consumes the
     * purchase on the UI thread so the product can be bought again.
     */
    public void receiveServerVerifyResult(String purchaseData, String dataSignature) {
        Log.e(TAG, "debug -> " + "receive result");
        Log.e(TAG, "debug -> " + "purchaseData :" + purchaseData);
        Log.e(TAG, "debug -> " + "dataSignature :" + dataSignature);

        m_purchaseData = purchaseData;
        m_dataSignature = dataSignature;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Purchase constructor parses the JSON. If parsing fails, the
                    // JSONException is only printed and nothing is consumed.
                    Purchase pchs = new Purchase(m_purchaseType, m_purchaseData, m_dataSignature);
                    mHelper.consumeAsync(pchs, mConsumeFinishedListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalStateException ex) {
                    Toast.makeText(activity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Returns true only when the helper exists and did not handle the result
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "debug handleActivityResult.");
        // mHelper is null until init's posted Runnable has run, so no result can be handled yet.
        if (mHelper == null) {
        	return false;
        }
        Log.e(TAG, "debug handleActivityResult 2.");
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.e(TAG, "debug handleActivityResult 3.");
            return true;
        }
        Log.e(TAG, "debug handleActivityResult 4.");
        return false;
    }

    /**
     * Reads the developer payload of a purchase; every purchase is accepted.
     */
    public boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // For each known sku that the account still owns, the purchase is sent for verification
        // again, which retries purchases left unconsumed earlier. Products not listed in skus are
        // ignored.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.e(TAG, "debug Query inventory finished.");
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.e(TAG, "debug -> Query inventory was successful.");

            for (int i = 0; i < skus.length; i++ ) {
                String itemid =  skus[i];
                Purchase purchase = inventory.getPurchase(itemid);
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    String purchaseData = purchase.getOriginalJson();
                    String dataSignature = purchase.getSignature();
                    requestServerVerify(purchase.getItemType(), purchaseData, dataSignature);
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e("debug", "debug -> xxxx");
            Log.e(TAG, "debug Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;

            if (result.isFailure()) {
            	// A user cancellation is only logged; every other failure shows an error dialog.
            	if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                	Log.e("debug", "Error purchasing: " + result);
                }
            	else {
            		complain("Error purchasing: " + result);
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.e(TAG, "debug -> Purchase successful.");


            // This only starts verification; the item is consumed later, when native code calls
            // receiveServerVerifyResult.
            if (purchase != null) {
                String purchaseData = purchase.getOriginalJson();
                String dataSignature = purchase.getSignature();
                requestServerVerify(purchase.getItemType(), purchaseData, dataSignature);
            }
        }
    };
    /**
     * Linear search over skus; returns -1 when pid is not listed.
     */
    int findIndexByProductId(String pid)
    {
    	for (int i = 0; i < skus.length; i++ ) {
    		if (skus[i].equals(pid)) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Returns 0 for an unknown pid; "ngames.xtblen.4" returns 975.
     */
    int findGoldValueByProductId(String pid)
    {
    	for (int i = 0; i < skus.length; i++ ) {
    		if (skus[i].equals(pid)) {
    			return golds[i];
    		}
    	}    	
    	return 0;
    }
    
    /**
     * Returns 0.0 for an unknown pid; "ngames.xtblen.8" returns 99.99.
     */
    double findMoneyValueByProductId(String pid)
    {
    	for (int i = 0; i < skus.length; i++ ) {
    		if (skus[i].equals(pid)) {
    			return moneys[i];
    		}
    	}    	
    	return 0D;
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // If the sku is not in skus, the dialog shows 0 gold and the event reports revenue
            // 0.0.
            if (result.isSuccess()) {
                String productid = purchase.getSku();
                int gold = findGoldValueByProductId(productid);
                double money = findMoneyValueByProductId(productid);
                // %s formats the int, giving for example "Success purchase 650 Gold".
                showMessage("Purchase Successed", String.format("Success purchase %s Gold", gold));

                // Report the purchase to AppsFlyer
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_content_type", "rechargeSuccess");
                // User id, nickname and server id come from static getters on HwSDK.
                eventValue.put("af_customer_user_id", HwSDK.getUserId());
                eventValue.put("af_content_id", productid);
                eventValue.put("af_revenue", money);
                eventValue.put("af_param_1", HwSDK.getNickName());
                eventValue.put("af_param_2", HwSDK.getServerId());
                eventValue.put("af_param_3", gold);

                // Sends the data under the "af_purchase" event name, using the context stored by
                // init.
                AppsFlyerLib.trackEvent(context, "af_purchase", eventValue);
            }
            else {
                // The item stays owned in Google Play, so a later queryInventoryAsync finds it and
                // sends it for verification again.
                complain("Error while consuming: " + result);
            }
        }
    };

    /**
     * An information dialog whose Confirm button only closes it.
     */
    private void showMessage(String title,String message){
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message).setPositiveButton("Confirm",null).show();
    }

    /**
     * Logs the message and shows it in a dialog, so every billing failure is visible to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        // Needs the activity from init; a neutral button with a null listener just dismisses the
        // dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.e(TAG, "debug Showing alert dialog: " + message);
        bld.create().show();
    }
}
