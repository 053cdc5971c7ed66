package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Amazon user id and receipt signature sent with an Amazon purchase.
 */
public class AmazonReceipt {

    @SerializedName("user_id")
    String userId;

    String signature;

    public AmazonReceipt(String userId, String signature) {
        this.userId = userId;
        this.signature = signature;
    }
}
