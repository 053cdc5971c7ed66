/*
 * Payment request body: Gson writes the plan id, billing address and nonce under the keys plan_id,
 * address and nonce. The only constructor takes all three values together.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class TorlaVelPayment {

    /**
     * Although it is named a product SKU, it is sent under plan_id; the value is whatever string
     * the caller passes in.
     */
    @SerializedName("plan_id")
    String mProductSku;

    /**
     * The nested BillingAddress is written inside address using its own snake_case keys.
     */
    @SerializedName("address")
    BillingAddress mBillingAddress;

    @SerializedName("nonce")
    String mNonce;

    public TorlaVelPayment(BillingAddress billingAddress, String nonce, String productSku) {
        mBillingAddress = billingAddress;
        mNonce = nonce;
        mProductSku = productSku;
    }

    public String getProductSku() {
        return mProductSku;
    }

    public void setProductSku(String productSku) {
        mProductSku = productSku;
    }

    public BillingAddress getBillingAddress() {
        return mBillingAddress;
    }

    public void setBillingAddress(BillingAddress billingAddress) {
        mBillingAddress = billingAddress;
    }

    public String getNonce() {
        return mNonce;
    }

    public void setNonce(String nonce) {
        mNonce = nonce;
    }
}
