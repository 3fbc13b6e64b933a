// Stand-in for Google Play Billing 1.x (a billing service; the registry serves only 4.0 and later).
// There is no store listing here, so each SKU's details are made from the SKU and type queried.
package com.android.billingclient.api;

/**
 * The store details of one SKU. The stand-in has no store prices; the price a plan shows is the
 * server's.
 */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku + " (" + type + ")";
    }

    public String getPrice() {
        return "";
    }
}
