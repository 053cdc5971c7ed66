/*
 * Gson-mapped purchase record that pairs a product identifier, serialized under
 * processor_identifier, with a nested receipt built from a user id and a signature.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class AmazonPurchaseInfo {
    @SerializedName("processor_identifier")
    String productId;
    AmazonReceipt receipt;

    public AmazonPurchaseInfo() {
    }

    /**
     * The user id and signature are stored only in the nested receipt, not in fields of this
     * class.
     */
    public AmazonPurchaseInfo(String productId, String userId, String signature) {
        this.productId = productId;
        this.receipt = new AmazonReceipt(userId, signature);
    }

    public String getProcessorIdentifier() {
        return productId;
    }

    public void setProcessorIdentifier(String productId) {
        this.productId = productId;
    }

    public AmazonReceipt getReceipt() {
        return receipt;
    }

    public void setReceipt(AmazonReceipt receipt) {
        this.receipt = receipt;
    }
}
