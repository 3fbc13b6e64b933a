/*
 * Gson fills every field except billingType from the server key named in its annotation or
 * matching its name. billingType is the only field with a setter. Prices and periods stay as text.
 */
package com.lanravio.kmeter.model;

import com.google.gson.annotations.SerializedName;

/**
 * A purchasable plan of a subscription category. The billing type is filled from the store's
 * SKU details, not from the server.
 */
public class SubscriptionPlan {
    private String id;
    @SerializedName("product_id")
    private String productId;
    /**
     * With no annotation, Gson would map this only from a key literally named billingType;
     * otherwise it gets its value through the setter.
     */
    private String billingType;
    @SerializedName("is_monthly")
    private String isMonthly;
    @SerializedName("renew_month")
    private String renewMonth;
    /**
     * amount and currency are separate strings, so formatting a price means combining them.
     */
    private String amount;
    private String currency;
    private String description;

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getBillingType() {
        return billingType;
    }

    /**
     * The setter lets the value be written in after parsing without rebuilding the plan.
     */
    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getIsMonthly() {
        return isMonthly;
    }

    public String getRenewMonth() {
        return renewMonth;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }
}
