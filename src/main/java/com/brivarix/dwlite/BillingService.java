package com.brivarix.dwlite;

import android.content.Context;

import com.android.vending.billing.Store;

/**
 * Sends the activity's billing requests to the store and hands its answers to ResponseHandler.
 */
public class BillingService {
    /** A purchase request, as onRequestPurchaseResponse sees it. */
    public static class RequestPurchase {
        /**
         * The id that was asked for; the response code carries no other detail of the request.
         */
        public final String mProductId;

        RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    /** A restore request, as onRestoreTransactionsResponse sees it. */
    public static class RestoreTransactions {
    }

    /**
     * Null until setContext and again after unbind, which keeps bind from reaching the store after
     * the activity is gone.
     */
    private Context mContext;
    private Store mStore;

    public void setContext(Context context) {
        mContext = context;
    }

    /** Binds to the store on first use; false when it can't be reached, or after unbind. */
    private boolean bind() {
        // Binding needs a context, so after unbind every request fails until setContext is called
        // again.
        if (mStore == null && mContext != null) {
            mStore = Store.bind();
        }
        return mStore != null;
    }

    public void unbind() {
        mStore = null;
        mContext = null;
    }

    /** Returns whether the request reached the store; its answer comes to onBillingSupported. */
    public boolean checkBillingSupported() {
        if (!bind()) {
            return false;
        }
        // Even an unsupported store counts as reached: true is returned and the false goes to the
        // observer.
        ResponseHandler.checkBillingSupportedResponse(mStore.isBillingSupported());
        return true;
    }

    /**
     * Returns whether the request was sent. The answer comes to onRequestPurchaseResponse, and a
     * paid item then as a PURCHASED state change with the payload.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        if (!bind()) {
            return false;
        }
        RequestPurchase request = new RequestPurchase(productId);
        // A store without billing still returns true here; the observer gets RESULT_ERROR.
        if (!mStore.isBillingSupported()) {
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_ERROR);
        } else if (mStore.purchase(productId, developerPayload)) {
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
            // The code is posted before the state change, so the observer sees RESULT_OK first.
            // The row is written at once, before either is delivered.
            ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId,
                    System.currentTimeMillis(), developerPayload);
        } else {
            // Any unpaid purchase is reported as a user cancel.
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
        }
        return true;
    }

    /** Brings a PURCHASED change for each item paid for, then the restore's answer. */
    public void restoreTransactions() {
        if (!bind()) {
            // An unreachable store gives no answer at all, not even RESULT_ERROR.
            return;
        }
        RestoreTransactions request = new RestoreTransactions();
        if (!mStore.isBillingSupported()) {
            ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_ERROR);
            return;
        }
        // A restored item carries the current time and a null payload, not those of the original
        // purchase.
        for (String productId : mStore.paidProducts()) {
            ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.PURCHASED, productId,
                    System.currentTimeMillis(), null);
        }
        // Posted last, so every restored item reaches the observer before this answer.
        ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
    }
}
