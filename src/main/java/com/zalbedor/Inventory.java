package com.zalbedor;

/*
 * Part of the in-app billing stand-in (see IabHelper): it never holds a product or a purchase,
 * so nothing is ever owned.
 */

/** The store's products (SkuDetails by sku) found by an inventory query. */
public class Inventory {

    /** The product of that sku, or null when the store gave none (always, in this stand-in). */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
