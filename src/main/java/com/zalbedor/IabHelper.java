package com.zalbedor;

/*
 * Stand-in for the store's in-app billing helper (IabHelper, IabResult, Inventory, SkuDetails):
 * the store's billing service can't be had here. It connects to no store and answers "unpaid":
 * an Inventory never holds a purchase or a product. The app only declares a listener of this
 * type (PackageDetails) and never starts a query; purchases go through the school's server.
 */
public class IabHelper {

    /** Told the outcome of an inventory query and the inventory found. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
}
