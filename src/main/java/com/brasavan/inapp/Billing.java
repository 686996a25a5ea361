/*
 * Wraps the Google Play Billing client for a Unity game and reports results to the Unity
 * GameObject "IAP" through UnitySendMessage. Callers first register product ids with AddInappSku
 * and AddSubSku, then call Init. Init connects, caches product details in skuList, consumes owned
 * one-time products and restores subscriptions. Buy looks up a cached product and launches the
 * purchase flow. purchasesUpdatedListener receives the outcome, acknowledges and logs the
 * purchase, then consumes it two seconds later. All async callbacks share skuList, the billing
 * client and the handler.
 */
package com.brasavan.inapp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Billing
{
    private final String TAG = "Billing";
    /**
     * Holds product details from both async queries in Init and is the only source Buy and
     * FindProductDetails search. It stays empty until those queries return.
     */
    private final List<ProductDetails> skuList = new ArrayList<>();
    private final List<QueryProductDetailsParams.Product> inappProducts = new ArrayList<>();
    private final List<QueryProductDetailsParams.Product> subProducts = new ArrayList<>();

    /**
     * Only records the id for the next Init, so ids added after Init are never queried.
     */
    public void AddInappSku(String id)
    {
        inappProducts.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        inappids.add(id);
    }

    public void AddSubSku(String id)
    {
        subProducts.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        subids.add(id);
    }

    /**
     * Requires the constructor to have run with a live activity. When setup does not return OK
     * nothing is queried, and the empty disconnect handler means no reconnection is attempted.
     */
    public void Init()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(inappProducts).build(),
                            (inappResult, productDetailsResult) -> {
                                List<ProductDetails> list = productDetailsResult.getProductDetailsList();

                                // Entries are appended, so calling Init twice duplicates entries.
                                // Buy then keeps the last match, which is equivalent.
                                skuList.addAll(list);

                                Log.d(TAG, "inapp list ---------- ");
                                for (int i = 0; i < list.size(); i++)
                                {
                                    Log.d(TAG, list.get(i).getProductId());
                                }
                            }
                    );

                    // Runs alongside the product queries, so one-time purchases left unconsumed
                    // from an earlier session are consumed and reported as Restore even before
                    // their details are cached.
                    queryAndConsumePurchase();

                    billingClient.queryProductDetailsAsync(
                            QueryProductDetailsParams.newBuilder().setProductList(subProducts).build(),
                            (subsResult, productDetailsResult) -> {
                                List<ProductDetails> list = productDetailsResult.getProductDetailsList();

                                skuList.addAll(list);

                                Log.d(TAG, "subs list ---------- ");
                                for (int i = 0; i < list.size(); i++)
                                {
                                    Log.d(TAG, list.get(i).getProductId());
                                }
                            }
                    );

                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

                    // Reports every owned subscription as Restore, one message per product id in
                    // each purchase.
                    billingClient.queryPurchasesAsync(
                            queryPurchasesParams,
                            (purchasesResult, list) -> {
                                Log.d(TAG, "onQueryPurchasesResponse: " + purchasesResult.getResponseCode());
                                Log.d(TAG, "SUBS list.size(): " + list.size());

                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK )
                                {
                                    for (int i = 0; i < list.size(); i++)
                                    {
                                        Log.d(TAG, list.get(i).toString() );
                                        Restore(list.get(i));
                                    }
                                }

                                // Checked apart from the response code, so a failed query that
                                // returns an empty list still produces NoRestore.
                                if (list.size() == 0)
                                {
                                    NoRestore();
                                }
                            }
                    );
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    /**
     * Scans the whole cache without breaking out of the loop, so the last entry with a matching id
     * wins. An unknown id, or a call made before the queries in Init finish, only logs an error
     * and returns, and sends Unity nothing.
     */
    public void Buy(String id)
    {
        ProductDetails productDetails = null;
        for (int i = 0; i < skuList.size(); i++)
        {
            Log.d(TAG, "find: " + skuList.get(i).getProductId());
            if( id.equals(skuList.get(i).getProductId()) )
            {
                productDetails = skuList.get(i);
            }
        }

        if( productDetails == null )
        {
            Log.e(TAG, id + "  not exits");
            return;
        }

        Log.e(TAG, id + "  product type :"+productDetails.getProductType());

        BillingFlowParams.ProductDetailsParams productDetailsParams;
        // Subscriptions need an offer token, and this always takes the first offer listed. A
        // subscription with no offers throws here.
        if( productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            // subs
            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(productDetails)
                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                    // for a list of offers that are available to the user
                    .setOfferToken(offerToken)
                    .build();
        }
        else
        {
            // inapp
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();
        }

        // Place the purchase
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The result only reports whether the flow could start. The purchase outcome arrives later
        // in purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
        Log.e(TAG, "responseCode " + billingResult.getResponseCode());
    }

    /**
     * Matches on the first product id of the purchase only, returning null when that id was never
     * cached.
     */
    private ProductDetails FindProductDetails(Purchase _purchase)
    {
        String id = _purchase.getProducts().get(0);
        for( ProductDetails pd : skuList )
        {
            if( pd.getProductId().equals(id) )
            {
                return pd;
            }
        }

        return null;
    }

    private final List<String> inappids = new ArrayList<>();
    private final List<String> subids = new ArrayList<>();

    /**
     * Unity hears of the success only after the acknowledge call answers, and the callback sends
     * BuySuccess without checking its result code. A purchase that is already acknowledged sends
     * no message.
     */
    private void BuySuccess(Purchase _purchase)
    {
        if (!_purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(_purchase.getPurchaseToken())
                            .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                for( String id : _purchase.getProducts())
                {
                    UnityPlayer.UnitySendMessage("IAP", "BuySuccess", id);
                }
            });
        }
    }

    private void BuyFailed()
    {
        UnityPlayer.UnitySendMessage("IAP", "BuyFailed", "");
    }

    private void Restore(Purchase _purchase)
    {
        for( String id : _purchase.getProducts())
        {
            UnityPlayer.UnitySendMessage("IAP", "Restore", id);
        }
    }

    private void NoRestore()
    {
        UnityPlayer.UnitySendMessage("IAP", "NoRestore", "");
    }

    /**
     * Assigned as a field initializer, so it is set before the constructor body passes it to the
     * builder. A successful update with a null list, a cancellation and any other error each send
     * BuyFailed once. A purchase that is not in PURCHASED state is only logged.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                {
                    BuySuccess(purchase);
                    LogPurchase(purchase);

                    // The consume runs two seconds after the acknowledge request is sent, with
                    // retry enabled. Every purchased item is consumed this way, subscriptions
                    // included.
                    this.handler.postDelayed(() -> {
                        consumePurchase(purchase, true);
                    }, 2000);

                    Log.d(TAG, "onPurchasesUpdated: " + purchase);
                } else {
                    Log.d(TAG, "Purchase is pending: " + purchase);
                }
            }
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // Handle an error caused by a user cancelling the purchase flow.
            BuyFailed();
        }
        else
        {
            // Handle any other error codes.
            BuyFailed();
        }
    };

    /**
     * Created by the constructor's thread, so the delayed consumes and retries run on that
     * thread's looper. That thread therefore needs a looper.
     */
    private final Handler handler = new Handler();
    private final BillingClient billingClient;
    SharedPreferences sp;

    /**
     * UnityPlayer.currentActivity must be non-null at construction. Pending purchases are enabled
     * for one-time products only.
     */
    public Billing()
    {
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * A failed consume is only logged unless retry is true and the debug message contains that
     * server-error text. In that case a full requery runs five seconds later. The requery consumes
     * with retry false, so a failure gets at most one extra round.
     */
    private void consumePurchase(final Purchase purchase, final boolean retry)
    {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            Log.i(TAG, purchase.getProducts() + "onConsumeResponse, code=" + billingResult.getResponseCode());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                if (retry && billingResult.getDebugMessage().contains("Server error, please try again"))
                {
                    handler.postDelayed(
                            this::queryAndConsumePurchase,
                            5000
                    );
                }
            }
        });
    }

    /**
     * Consumes every PURCHASED one-time product and sends Restore for each of its product ids at
     * once, without waiting for the consume result. A purchase in another state is skipped and
     * stays owned.
     */
    private void queryAndConsumePurchase()
    {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for (Purchase purchase : purchases)
                {
                    if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED )
                    {
                        consumePurchase(purchase, false);
                        for( String id : purchase.getProducts())
                        {
                            UnityPlayer.UnitySendMessage("IAP", "Restore", id);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns early for purchases whose product was never cached.
     */
    private void LogPurchase(Purchase purchase)
    {
        ProductDetails productDetails = FindProductDetails(purchase);
        if( productDetails == null )
        {
            return;
        }

        String orderId = purchase.getOrderId();
        // Prices come in micros, so a price of 1990000 micros is 1.99 in the currency code read
        // alongside it.
        double price = 0;
        String currency = "";

        if( productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            // Reads the first pricing phase of the first subscription offer. For an offer that
            // opens with a free trial, that phase can carry a price of 0.
            price = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
            currency = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
        }
        else
        {
            price = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
    }
}
