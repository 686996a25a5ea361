// Stand-in for the Google Play Billing Library (see BillingClient), with only what the plug-in calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
