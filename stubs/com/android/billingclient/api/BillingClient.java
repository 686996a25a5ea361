// Stand-in for the Google Play Billing Library's BillingClient; the Play Store behind it can't be had here.
// This small store in the process answers unpaid: it owns nothing and a purchase flow ends USER_CANCELED.
// Only code in this package (the tests' helper) can make it paid or give it owned purchases.
// Callbacks arrive on the main thread, as the real library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode
    {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public interface ProductDetailsResponseListener
    {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface PurchasesResponseListener
    {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener
    {
        void onAcknowledgePurchaseResponse(BillingResult billingResult);
    }

    public interface ConsumeResponseListener
    {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public static final class QueryProductDetailsResult
    {
        private final List<ProductDetails> productDetailsList;

        QueryProductDetailsResult(List<ProductDetails> productDetailsList)
        {
            this.productDetailsList = productDetailsList;
        }

        public List<ProductDetails> getProductDetailsList()
        {
            return productDetailsList;
        }
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Ignores params, and the builder checks nothing.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            return this;
        }

        /**
         * Unlike this one, the library's build() throws when no listener was set or pending
         * one-time purchases were not enabled.
         */
        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    static boolean paid;
    static final List<Purchase> owned = new ArrayList<>();

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library requires a non-null one.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike the library, which
     * binds to the Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener)
    {
        main.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    /**
     * Makes details for every requested id, while the library returns only products set up in the
     * Play Console.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            list.add(new ProductDetails(product.productId, product.productType));
        }
        main.post(() -> responseListener.onProductDetailsResponse(OK, new QueryProductDetailsResult(list)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned)
        {
            if (purchase.productType.equals(params.productType))
            {
                list.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(OK, list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (details.getProductType().equals(ProductType.SUBS)
                && !details.getSubscriptionOfferDetails().get(0).getOfferToken().equals(item.offerToken))
        {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs its offer token");
        }
        main.post(() -> {
            if (!paid)
            {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null);
                return;
            }
            Purchase purchase = new Purchase(details.getProductId(), details.getProductType(), false);
            owned.add(purchase);
            listener.onPurchasesUpdated(OK, List.of(purchase));
        });
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
    {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null)
        {
            purchase.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(purchase != null ? OK
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
    {
        Purchase purchase = find(params.purchaseToken);
        BillingResult result = OK;
        if (purchase == null)
        {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
        }
        else if (purchase.productType.equals(ProductType.SUBS))
        {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "A subscription can't be consumed");
        }
        else
        {
            owned.remove(purchase);
        }
        BillingResult answer = result;
        main.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    private static Purchase find(String purchaseToken)
    {
        for (Purchase purchase : owned)
        {
            if (purchase.getPurchaseToken().equals(purchaseToken))
            {
                return purchase;
            }
        }
        return null;
    }
}
