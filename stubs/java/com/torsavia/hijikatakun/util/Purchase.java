/*
 * STAND-IN for an in-app purchase of the Google Play billing helper (see IabHelper).
 */
package com.torsavia.hijikatakun.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final int purchaseState;

    /** purchaseState: 0 purchased, 1 cancelled, 2 refunded. */
    public Purchase(String sku, String developerPayload, int purchaseState) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + " state:" + purchaseState + ")";
    }
}
