/*
 * STAND-IN for a product's details from the Google Play billing helper (see IabHelper).
 */
package com.torsavia.hijikatakun.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + " " + price + ")";
    }
}
