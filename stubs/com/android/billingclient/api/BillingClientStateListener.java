// Stand-in for the Google Play Billing Library (see BillingClient), with only what the plug-in calls.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
