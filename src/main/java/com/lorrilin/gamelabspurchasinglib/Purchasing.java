/*
 * Wraps the Play Billing client for one-time in-app products and reports every outcome as tagged
 * strings through a JavaMessageHandler. Construction records the current Unity activity and makes
 * the object the static Instance. Init must then run once to store the SKU ids, connect, and fetch
 * product details, which arrive asynchronously as OnProducts. Buy, Consume and RestorePurchases
 * depend on that state: Buy indexes the fetched details, and billing-flow results come back
 * through the shared listener to handlePurchase.
 */
package com.lorrilin.gamelabspurchasinglib;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

public class Purchasing {

    final String TAG = "IAP(java)";
    public Activity mainActivity;
    public PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClient billingClient;
    private JavaMessageHandler javaMessageHandler;
    private List<String> skuList;
    private List<SkuDetails> skuDetailsList;
    private String skuDetailsListJson;
    /**
     * Most recently constructed object; the product-details callback writes its list through this
     * reference rather than through the enclosing object.
     */
    static Purchasing Instance;

    Purchasing() {
        Instance = this;
        mainActivity = UnityPlayer.currentActivity;
    }

    /**
     * Must run once before Buy, Consume or RestorePurchases, since it creates billingClient; the
     * SKU ids are kept as a fixed-size list view of the given array.
     */
    public void Init(String skuList[], JavaMessageHandler javaMessageHandler) {


        this.skuList = Arrays.asList(skuList);
        this.javaMessageHandler = javaMessageHandler;

        // Receives the result of every billing flow started by Buy: OK with purchases goes to
        // handlePurchase one by one, a user cancel sends OnCanceled with an empty value, and any
        // other case, including OK with a null list, sends OnFailed with the response code.
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Purchasing.this.javaMessageHandler.OnMessage("OnCanceled", "");
                } else {
                    Purchasing.this.javaMessageHandler.OnMessage("OnFailed", String.valueOf(billingResult.getResponseCode()));
                }
            }
        };

        // The builder requires enablePendingPurchases; pending purchases are later filtered out in
        // handlePurchase.
        billingClient = BillingClient.newBuilder(mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Connecting is asynchronous, so Init returns and logs before setup has finished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only after a successful setup; OnBillingConnected below is
                // sent in every case, and because the query is asynchronous it can arrive before
                // OnProducts.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(Purchasing.this.skuList).setType(BillingClient.SkuType.INAPP);
                    Purchasing.this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // A failed query sends nothing, so the caller gets no OnProducts and
                            // Buy has no list to index.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null ) {
                                Instance.skuDetailsList = skuDetailsList;
                                // Joins each product's original JSON with commas: for two products
                                // A and B the result is {'products':[A,B]}, and for an empty list
                                // it is {'products':[]}.
                                skuDetailsListJson = "{'products':[";
                                for(int i = 0; i < skuDetailsList.size(); i++) {
                                    skuDetailsListJson += skuDetailsList.get(i).getOriginalJson();
                                    if(i < skuDetailsList.size()-1)
                                        skuDetailsListJson+=",";
                                }
                                skuDetailsListJson+="]}";
                                Purchasing.this.javaMessageHandler.OnMessage("OnProducts", skuDetailsListJson);
                            }
                        }
                    });

                }
                // report the billing setup result
                Purchasing.this.javaMessageHandler.OnMessage("OnBillingConnected", String.valueOf(billingResult.getResponseCode()));
            }

            // if Billing Aborted
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is reported under the same tag as setup, carrying the
                // BILLING_UNAVAILABLE code, so the caller handles both through one path.
                Purchasing.this.javaMessageHandler.OnMessage("OnBillingConnected", String.valueOf(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
            }
        });


        Log.d(TAG, "Init [ OK ]");
    }



    /**
     * productIndex follows the order of the details list delivered with OnProducts; calling before
     * that list exists, or with an index outside it, throws.
     */
    public void Buy(int productIndex) {
        SkuDetails skuDetails = skuDetailsList.get(productIndex);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Only starts the flow; the outcome arrives later through purchasesUpdatedListener.
        billingClient.launchBillingFlow(mainActivity, billingFlowParams);


    }

    /**
     * Consumes the purchase named by a token from OnPurchase or OnPurchaseRestored so the product
     * can be bought again; only success is reported, as Consume with [ OK ], and a failure sends
     * nothing.
     */
    public void Consume (String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        ConsumeResponseListener onConsumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    javaMessageHandler.OnMessage("Consume", "[ OK ]");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, onConsumeResponseListener);

    }

    public void RestorePurchases() {
        // Synchronous query of owned in-app purchases; it runs on the caller's thread.
        Purchase.PurchasesResult queryPurchases =  billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        if (queryPurchases.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending and other non-completed purchases are not restored.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Only the first SKU of each purchase is reported, followed by its token and order
                // id.
                javaMessageHandler.OnMessage("OnPurchaseRestored", purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getOrderId());
            }
        } else {
            javaMessageHandler.OnMessage("OnFailed", String.valueOf(queryPurchases.getResponseCode()));
        }
    }

    /**
     * Called by the flow listener for each returned purchase; a pending purchase is logged and
     * dropped with no message to the caller.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed, state: " + purchase.getPurchaseState());
            return;
        }
        // Unlike OnPurchaseRestored, this message carries no SKU, only token and order id.
        javaMessageHandler.OnMessage("OnPurchase", purchase.getPurchaseToken(), purchase.getOrderId());
    }
}
