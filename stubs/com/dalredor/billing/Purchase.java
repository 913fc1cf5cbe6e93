package com.dalredor.billing;

/**
 * Stand-in for the billing helper's purchase type (com.dalredor.billing), written from this
 * project's callers: the product id of a purchase. The stand-in BillingClient never makes one.
 */
public class Purchase {

    private String sku;

    public String getSku() {
        return sku;
    }
}
