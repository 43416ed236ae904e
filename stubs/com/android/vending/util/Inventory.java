/*
 * Stand-in for Google's in-app billing helper and the Play Store behind it,
 * which can't be had here: the purchases that the store holds as owned, by sku.
 */
package com.android.vending.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
