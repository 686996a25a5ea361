// Stand-in for the Google Play Billing Library (see BillingClient), with only what the plug-in calls.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
    }

    private static int orders;

    private final String orderId;
    private final String purchaseToken;
    private final String productId;
    final String productType;
    boolean acknowledged;

    Purchase(String productId, String productType, boolean acknowledged)
    {
        orders++;
        this.orderId = "GPA.0000-" + orders;
        // Short tokens from one process-wide counter, unlike the library's opaque tokens from
        // Google Play.
        this.purchaseToken = "token-" + orders;
        this.productId = productId;
        this.productType = productType;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts()
    {
        return List.of(productId);
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public int getPurchaseState()
    {
        // Always PURCHASED here; the library also reports PENDING for purchases not yet paid.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    @Override
    public String toString()
    {
        return "Purchase{orderId=" + orderId + ", products=[" + productId + "], purchaseToken=" + purchaseToken
                + ", acknowledged=" + acknowledged + "}";
    }
}
