/*
 * Wraps one user's purchase receipt and, in the two-argument constructor, derives sku, purchase
 * token and a success flag from it. The receipt's getReceiptId supplies the token. Setters change
 * fields independently, so after any setter call the derived fields no longer follow mReceipt.
 */
package com.torlavel.challenge.common.otto;

import com.amazon.device.iap.model.Receipt;

public class AmazonPurchaseUpdateCompleteEvent {

    boolean mSuccess;
    String mUserId;
    String mSku;
    String mPurchaseToken;
    Receipt mReceipt;

    // successful only when the receipt exists and has not been cancelled
    public AmazonPurchaseUpdateCompleteEvent(String userId, Receipt receipt) {
        mUserId = userId;
        mReceipt = receipt;

        // With a null receipt only user id and receipt are set, leaving sku and token null.
        if (receipt != null) {
            mSku = receipt.getSku();
            mPurchaseToken = receipt.getReceiptId();
            // A cancelled receipt still fills in sku and token; only mSuccess stays false.
            if (receipt.getCancelDate() == null) {
                mSuccess = true;
            }
        }
    }

    public AmazonPurchaseUpdateCompleteEvent() {
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.mPurchaseToken = purchaseToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public void setReceipt(Receipt receipt) {
        mReceipt = receipt;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
