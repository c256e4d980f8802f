// Stand-in for the app store's billing service, which can't be had here. Nobody pays in it: every
// purchase is answered unpaid unless a test's own call has put the product in paid, and a restore
// brings only those products. A test's own call may also make the store unreachable or billing
// unsupported. It logs each purchase request it receives under the tag "store".
package com.android.vending.billing;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Store {
    public static boolean reachable = true;
    public static boolean supported = true;
    public static final Set<String> paid = new HashSet<String>();

    /** The store, or null when it can't be reached. */
    public static Store bind() {
        return reachable ? new Store() : null;
    }

    public boolean isBillingSupported() {
        return supported;
    }

    /** Returns whether the user paid for the product. */
    public boolean purchase(String productId, String developerPayload) {
        Log.i("store", "purchase " + productId + " payload " + developerPayload);
        return paid.contains(productId);
    }

    /** The products that the user has paid for. */
    public Set<String> paidProducts() {
        return paid;
    }
}
