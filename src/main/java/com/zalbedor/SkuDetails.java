package com.zalbedor;

/*
 * Part of the in-app billing stand-in (see IabHelper): the store's description of a product.
 */

/** A store product's price, as the store formats it. */
public class SkuDetails {

    private String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
