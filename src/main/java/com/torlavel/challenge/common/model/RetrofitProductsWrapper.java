package com.torlavel.challenge.common.model;

/**
 * Helper model for the products response. No caller reads its fields, so Gson keeps none.
 */
public class RetrofitProductsWrapper {
}
