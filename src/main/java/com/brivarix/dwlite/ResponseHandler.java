/*
 * Keeps one PurchaseObserver in a static field and turns each store answer into a call on it,
 * posted to the observer's Handler, so the callback runs later on that handler's thread and never
 * within the caller. purchaseResponse first records the change in PurchaseDatabase, so ownership
 * is saved even when nobody is registered. An answer that finds no observer is dropped, not
 * queued.
 */
package com.brivarix.dwlite;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Hands the store's answers on to the one registered PurchaseObserver, on its handler's thread.
 */
public class ResponseHandler {
    private static volatile PurchaseObserver sPurchaseObserver;

    public static void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    private static void post(Consumer<PurchaseObserver> callback) {
        // Read once into a local, so the null check and the posted callback see the same observer
        // even if unregister runs in between.
        PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.mHandler.post(() -> callback.accept(observer));
        }
    }

    static void checkBillingSupportedResponse(boolean supported) {
        post(observer -> observer.onBillingSupported(supported));
    }

    /**
     * Writes the change to the PurchaseDatabase, observed or not, then passes it on with the
     * quantity owned.
     */
    static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String productId, long purchaseTime, String developerPayload) {
        PurchaseDatabase db = new PurchaseDatabase(context);
        // The quantity is 1 for PURCHASED, and 0 after any other state has removed the row.
        int quantity = db.updatePurchase(productId, purchaseState);
        db.close();
        post(observer -> observer.onPurchaseStateChange(purchaseState, productId, quantity,
                purchaseTime, developerPayload));
    }

    static void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
    }

    static void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        post(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
    }
}
