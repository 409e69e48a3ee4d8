/*
 * STAND-IN for the Google Play in-app billing helper, which can't be reached here.
 * Setup succeeds; queries answer from the product list below and the purchases owned in this
 * process; every purchase flow answers "user cancelled" (unpaid) unless a test's own call set
 * nextPurchaseSucceeds or put a purchase into owned. Callbacks come later on the main thread.
 */
package com.torsavia.hijikatakun.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** The products on sale and their prices. */
    static final Map<String, String> PRODUCTS = new HashMap<String, String>();
    static {
        PRODUCTS.put("com.torsavia.hijikatakun.item_coma4unlock", "¥240");
        PRODUCTS.put("com.torsavia.hijikatakun.book_vol1", "¥360");
        PRODUCTS.put("com.torsavia.hijikatakun.book_vol2", "¥360");
        PRODUCTS.put("com.torsavia.hijikatakun.book_vol3", "¥360");
    }

    /** Purchases owned by this device; only a test's own call puts one here. */
    public static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    /** Set by a test's own call only: the next purchase flow succeeds with its payload. */
    public static boolean nextPurchaseSucceeds = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;
    private int pendingRequestCode = -1;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        later(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        later(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                List<String> skus = new ArrayList<String>(owned.keySet());
                for (String sku : skus) {
                    inventory.purchases.put(sku, owned.get(sku));
                }
                if (moreSkus != null) {
                    skus.addAll(moreSkus);
                }
                for (String sku : skus) {
                    if (querySkuDetails && PRODUCTS.containsKey(sku)) {
                        inventory.skuDetails.put(sku, new SkuDetails(sku, PRODUCTS.get(sku)));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String payload) {
        // There is no check for another flow in progress; the sample helper throws
        // IllegalStateException in that case.
        pendingRequestCode = requestCode;
        final boolean succeeds = nextPurchaseSucceeds;
        nextPurchaseSucceeds = false;
        later(new Runnable() {
            public void run() {
                pendingRequestCode = -1;
                if (succeeds) {
                    Purchase purchase = new Purchase(sku, payload, 0);
                    owned.put(sku, purchase);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is compared, and it is cleared once the callback has run. The
        // sample helper also reads the purchase from data and calls the listener from here.
        return requestCode == pendingRequestCode;
    }

    public void dispose() {
        disposed = true;
    }

    private void later(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}
