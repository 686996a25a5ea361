// Stand-in for the Google Play Billing Library (see BillingClient), with only what the plug-in calls.
// Every product of this store costs 0.99 USD; a subscription has one offer of one pricing phase.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails
{
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType)
    {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        // The offer token is built from the product id, unlike the library's opaque token issued
        // by Google Play.
        return productType.equals(BillingClient.ProductType.SUBS)
                ? List.of(new SubscriptionOfferDetails("offer-" + productId)) : null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return productType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails() : null;
    }

    public static class OneTimePurchaseOfferDetails
    {
        public long getPriceAmountMicros()
        {
            return 990000;
        }

        public String getPriceCurrencyCode()
        {
            return "USD";
        }
    }

    public static final class PricingPhase extends OneTimePurchaseOfferDetails
    {
    }

    public static final class PricingPhases
    {
        public List<PricingPhase> getPricingPhaseList()
        {
            return List.of(new PricingPhase());
        }
    }

    public static final class SubscriptionOfferDetails
    {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken)
        {
            this.offerToken = offerToken;
        }

        public String getOfferToken()
        {
            return offerToken;
        }

        public PricingPhases getPricingPhases()
        {
            return new PricingPhases();
        }
    }
}
