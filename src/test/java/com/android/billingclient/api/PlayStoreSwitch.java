// Test code only: the one way to make the Play Billing stand-in's store paid or give it owned purchases.
package com.android.billingclient.api;

/**
 * Sits in the billing package so it can reach the package-private paid flag and owned list, which
 * are static and shared by every BillingClient.
 */
public final class PlayStoreSwitch
{
    /**
     * Tests call this first, because that static state outlives each test.
     */
    public static void reset()
    {
        BillingClient.paid = false;
        BillingClient.owned.clear();
    }

    public static void setPaid()
    {
        BillingClient.paid = true;
    }

    public static void own(String productId, String productType)
    {
        // Added already acknowledged, like a purchase restored from an earlier session.
        BillingClient.owned.add(new Purchase(productId, productType, true));
    }

    /**
     * Gives the first purchase holding the id, or null once it is consumed or was never owned.
     */
    public static Purchase owned(String productId)
    {
        for (Purchase purchase : BillingClient.owned)
        {
            if (purchase.getProducts().contains(productId))
            {
                return purchase;
            }
        }
        return null;
    }
}
