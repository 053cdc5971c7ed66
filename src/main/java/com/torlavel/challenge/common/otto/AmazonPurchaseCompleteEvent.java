/*
 * Mutable holder for the outcome of one purchase request, keyed by request id and user id. The
 * four-argument constructor records a success with sku and purchase token. The three-argument one
 * records a failure with an error message and leaves sku and token null. Setters can change any
 * field afterwards, so readers should check isSuccess before relying on sku, token or error
 * message.
 */
package com.torlavel.challenge.common.otto;

public class AmazonPurchaseCompleteEvent {

    String mUserId;
    String mSku;
    String mPurchaseToken;
    String mRequestId;
    String mErrorMessage;
    boolean mSuccess;

    public AmazonPurchaseCompleteEvent(String requestId, String userId, String sku, String purchaseToken) {
        mSuccess = true;
        mRequestId = requestId;
        mUserId = userId;
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public AmazonPurchaseCompleteEvent(String requestId, String userId, String errorMessage) {
        mSuccess = false;
        mRequestId = requestId;
        mUserId = userId;
        mErrorMessage = errorMessage;
    }

    /**
     * Leaves every field null and mSuccess false, so a default instance reads as a failure with no
     * error message.
     */
    public AmazonPurchaseCompleteEvent() {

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

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
