/*
 * Indexes the user's purchases by SKU in a HashMap that queryPurchases fills.
 */
package com.fensavio.plan.a;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the billing service lists for the user, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns null when the user owns no purchase of this SKU. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // A second purchase of the same SKU replaces the first one.
        mPurchaseMap.put(p.getSku(), p);
    }
}
