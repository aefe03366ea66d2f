/*
 * Connects Google Play Billing to native code: each queued public operation wraps its billing call
 * in an Action that executeAction either runs at once, when the BillingClient is ready, or queues
 * until connection setup finishes. Every outcome, whether a result list or an Error, goes back
 * through one of the native report methods with the handle stored by initialize. The connection is
 * started lazily and restarted on the next executeAction after a disconnect. Purchase results
 * arrive through onPurchasesUpdated, because this object is the client's listener.
 * consumeOrAcknowledgeTransaction skips the queue and calls the client directly.
 */
package com.ea.eadp.commerce;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Error;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class CommerceGooglePlay implements PurchasesUpdatedListener {

    private final static String TAG = "EadpCommerceGooglePlay";

    /**
     * Built by initialize; every other method dereferences it, so initialize must run first.
     * shutdown sets it to null only when the client was ready.
     */
    private BillingClient m_billingClient;
    /**
     * Handle passed unchanged as the first argument of every native report call.
     */
    private long m_cppCommerceAndroidId;
    private ArrayList<Action> m_actions = new ArrayList<Action>(); // list of async actions to be executed when BillingClient is ready
    /**
     * Set to true when a startConnection call is issued and back to false only by
     * onBillingServiceDisconnected, so at most one connection attempt is started until then.
     */
    private boolean m_connectionStarted = false;
    /**
     * Guards m_actions and m_connectionStarted, which are touched both by callers and by billing
     * callbacks.
     */
    private final Object lock = new Object();

    /**
     * One deferred billing operation: run issues the client call, and reportError sends an Error
     * to the native callback that belongs to that same operation.
     */
    private abstract class Action {
        public abstract void run();
        public abstract void reportError(Error error);

        /**
         * A null error means the client is ready and the work can proceed; otherwise the operation
         * only reports the error.
         */
        public void execute(Error error) {
            if (error == null) {
                run();
            }
            else {
                reportError(error);
            }
        }
    }

    /**
     * Runs the action now if the client is ready, otherwise queues it, then starts a connection
     * unless one is already started. For example, a first call before setup queues the action,
     * flips the flag and calls startConnection, while a second call during setup only queues. A
     * null action just ensures a connection, as initialize uses it.
     */
    private void executeAction(Action action) {
        synchronized (lock) {

            if (action != null) {
                if (m_billingClient.isReady()) {
                    // Runs on the caller's thread while still holding the lock.
                    action.execute(null);
                }
                else {
                    m_actions.add(action);
                }
            }

            // A connection attempt is already in progress or established, so its setup callback or
            // the ready client will handle the action.
            if (m_connectionStarted) {
                return;
            }

            m_connectionStarted = true;
        }

        // If it wasn't already connecting, start connection
        m_billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Stays null on success, so each queued action runs; on failure each queued action
                // receives the same error.
                Error error = null;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Billing Client setup finised. Connection succeeded.");
                }
                else {
                    String errorMsg = String.format("Billing Client setup finised with error code=%d | Message=%s",
                            billingResult.getResponseCode(), billingResult.getDebugMessage());
                    Log.e(TAG, errorMsg);
                    error = CommerceError.Create(billingResult, errorMsg);
                }

                // The queue is swapped for a fresh list under the lock, so the actions run without
                // holding it and anything queued meanwhile lands in the new list.
                ArrayList<Action> actions = null;
                synchronized (lock) {
                    actions = m_actions;
                    m_actions = new ArrayList<Action>();
                }

                // must run actions even on error, in order to report that error.
                if (actions != null) {
                    for (Action action : actions) {
                        action.execute(error);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected.");

                // Set this false, so next operation will reconnect.
                synchronized (lock) {
                    // Only the flag is cleared here; queued actions stay in m_actions for the next
                    // connection attempt.
                    m_connectionStarted = false;
                }
            }
        });
    }

    /**
     * Stores the native handle, builds the client with this object as its purchases listener, and
     * starts connecting without queuing any work.
     */
    public void initialize(long cppCommerceAndroidId) {
        Log.v(TAG, "Initialize...");

        m_cppCommerceAndroidId = cppCommerceAndroidId;

        Activity context = ApplicationLifecycle.getInstance().getCurrentActivity();
        // Pending purchases are enabled, so purchases may arrive in a PENDING state;
        // consumeOrAcknowledgeTransaction rejects those because they are not PURCHASED.
        m_billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();

        executeAction(null);
    }

    public void shutdown() {
        Log.v(TAG, "Shutting down...");

        // When the client is not ready, neither endConnection nor the reset runs, and the client
        // reference is kept.
        if (m_billingClient != null && m_billingClient.isReady()) {
            m_billingClient.endConnection();
            m_billingClient = null;
        }
    }

    /**
     * Queries details for every SKU as an in-app product, then hands the list or an error to
     * reportFirstPartyCatalog, never both.
     */
    public void retrieveCatalog(final ArrayList<String> skuIds) {
        executeAction(new Action() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // With no SKUs the product list stays empty and is still sent to the query.
                if (skuIds.size() > 0) {
                    for (String item : skuIds) {
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(item)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                    }
                }
                ProductDetailsResponseListener pdinfo = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.v(TAG, "retrieveCatalog(): Received onProductDetailsResponse()");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.v(TAG, "retrieveCatalog(): Reporting error");
                            Error error = CommerceError.Create(billingResult, "onProductDetailsResponse() reported error.");
                            // The listener is nested inside the Action, so this calls the Action's
                            // reportError, which reports through the catalog callback.
                            reportError(error);
                            return;
                        }

                        Log.i(TAG, String.format("onProductDetailsResponse(): Received %d items from Google Play catalog.", productDetailsList.size()));

                        for (ProductDetails item : productDetailsList) {
                            Log.d(TAG, String.format("ProductDetails: ProductId=%s Title=%s", item.getProductId(), item.getTitle()));
                        }

                        // The library's list is passed as is; the logging loop above does not
                        // alter it.
                        reportFirstPartyCatalog(m_cppCommerceAndroidId, productDetailsList, null);
                    }
                };
                m_billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), pdinfo);
                Log.v(TAG, "retrieveCatalog(): Requested queryProductDetailsAsync()");
            }

            @Override
            public void reportError(Error error) {
                Log.v(TAG, "retrieveCatalog(): Reporting error");
                reportFirstPartyCatalog(m_cppCommerceAndroidId, null, error);
            }
        });
    }

    // Looks up the ProductDetails for the given SKU, then launches the purchase flow for it.
    public void purchaseItem(final String sku) {
        // The lookup Action finishes by calling purchaseItem(ProductDetails), which goes through
        // executeAction a second time and so runs at once if the client is still ready.
        executeAction(new Action() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
                ProductDetailsResponseListener pdinfo = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        Log.v(TAG, "purchaseItem(): Received onProductDetailsResponse()");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Error error = CommerceError.Create(billingResult, "onProductDetailsResponse() reported error.");
                            reportError(error);
                            return;
                        }

                        // An OK response with no details means the SKU was not found; this is
                        // reported with code 20005 through the purchase-result callback.
                        if (productDetailsList.size() == 0) {
                            Error error = CommerceError.Create(20005,
                                    "onProductDetailsResponse() ProductDetails list is empty.");
                            reportError(error);
                            return;
                        }

                        // Only the first entry is used, and this query asks for exactly one
                        // product.
                        purchaseItem(productDetailsList.get(0));
                    }
                };
                m_billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), pdinfo);

                Log.v(TAG, "purchaseItem(): Requested queryProductDetailsAsync()");
            }

            @Override
            public void reportError(Error error) {
                Log.v(TAG, "purchaseItem(): Reporting error");
                reportPurchaseResult(m_cppCommerceAndroidId, null, error);
            }
        });
    }

    /**
     * A failure is reported here only when launching the flow fails; the purchase outcome itself
     * comes later through onPurchasesUpdated.
     */
    public void purchaseItem(final ProductDetails productDetails) {
        executeAction(new Action() {
            @Override
            public void run() {
                // Read when the Action runs, which may be later than the call if the Action was
                // queued.
                Activity context = ApplicationLifecycle.getInstance().getCurrentActivity();
                List<BillingFlowParams.ProductDetailsParams> productDetailList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
                productDetailList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailList).build();
                BillingResult billingResult = m_billingClient.launchBillingFlow(context, billingFlowParams);
                Log.v(TAG, "purchaseItem(): Requested launchBillingFlow()");

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.v(TAG, "purchaseItem(): launchBillingFlow() reported error.");
                    Error error = CommerceError.Create(billingResult, "launchBillingFlow() reported error.");
                    reportError(error);
                    return;
                }
                // else wait for onPurchasesUpdated() notification, which will call reportPurchaseResult()
            }

            @Override
            public void reportError(Error error) {
                Log.v(TAG, "purchaseItem(): Reporting error");
                reportPurchaseResult(m_cppCommerceAndroidId, null, error);
            }
        });
    }

    // Called asynchronously, when launchBillingFlow() completes or fails
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The purchases list is forwarded as received even when an error is built, so the native
        // side gets both in one call.
        Log.v(TAG, "Received onPurchasesUpdated()");
        Error error = null;
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.v(TAG, "onPurchasesUpdated(): Reporting error");
            error = CommerceError.Create(billingResult, "onPurchasesUpdated() reported error.");
        }

        reportPurchaseResult(m_cppCommerceAndroidId, purchases, error);
    }

    /**
     * Queries the in-app purchases the user currently owns and reports either the list or an error
     * through reportFirstPartyInventory.
     */
    public void retrieveInventory() {
        executeAction(new Action() {
            @Override
            public void run() {
                QueryPurchasesParams.Builder qparams = QueryPurchasesParams.newBuilder();
                qparams.setProductType(BillingClient.ProductType.INAPP);
                PurchasesResponseListener qfulfilled = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.v(TAG, "retrieveInventory(): Received onQueryPurchasesResponse()");
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Error error = CommerceError.Create(billingResult, "onQueryPurchasesResponse() reported error.");
                            reportError(error);
                        }
                        else {
                            reportFirstPartyInventory(m_cppCommerceAndroidId, list, null);
                        }
                    }
                };
                m_billingClient.queryPurchasesAsync(qparams.build(), qfulfilled);

                Log.v(TAG, "retrieveInventory(): Requested queryPurchasesAsync()");
            }

            @Override
            public void reportError(Error error) {
                Log.v(TAG, "retrieveInventory(): Reporting error");
                reportFirstPartyInventory(m_cppCommerceAndroidId, null, error);
            }
        });
    }

    /**
     * Rebuilds the Purchase from its JSON receipt and signature, rejects unusable ones, then
     * consumes or acknowledges it by purchase token. Each path ends in one
     * reportConsumeOrAcknowledgeResult call: synchronously for rejected input, and from a billing
     * callback otherwise. It calls m_billingClient directly instead of through executeAction.
     */
    public void consumeOrAcknowledgeTransaction(String receipt, String signature, boolean autoConsumable) {
        Purchase purchase;
        try {
            purchase = new Purchase(receipt, signature);
        }
        catch (JSONException e) {
            // A malformed receipt is reported with code 20008, and the exception text is appended
            // to the message.
            Error error = CommerceError.Create(20008,
                "Purchase() object creation thrown exception" + e.toString());
            reportConsumeOrAcknowledgeResult(m_cppCommerceAndroidId, error);
            return;
        }

        // Rejects pending purchases and any other non-PURCHASED state with code 20012.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Error error = CommerceError.Create(20012,
                "Purchase() object not in PURCHASED state.");
            reportConsumeOrAcknowledgeResult(m_cppCommerceAndroidId, error);
            return;
        }

        // Uses the same code 20012 as the state check, so only the message tells the two cases
        // apart.
        if (purchase.isAcknowledged()) {
            Error error = CommerceError.Create(20012,
                "Purchase() object is already acknowledgeded.");
            reportConsumeOrAcknowledgeResult(m_cppCommerceAndroidId, error);
            return;
        }

        // The flag alone chooses between consuming and acknowledging.
        if (autoConsumable) {
            // Consumable items are consumed rather than acknowledged.
            ConsumeResponseListener consumefulfilled = new ConsumeResponseListener() {

                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Log.v(TAG, "consumeOrAcknowledgeTransaction(): Received onConsumeResponse()");
                    Error error = null;
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        error = CommerceError.Create(billingResult, "onConsumeResponse() reported error.");
                    }
                    reportConsumeOrAcknowledgeResult(m_cppCommerceAndroidId, error);
                }
            };

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.consumeAsync(consumeParams, consumefulfilled);
            Log.v(TAG, "consumeOrAcknowledgeTransaction(): Requested consumeAsync()");
        }
        else {
            AcknowledgePurchaseResponseListener ackpurchasefulfilled = new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.v(TAG, "consumeOrAcknowledgeTransaction(): Received onAcknowledgePurchaseResponse()");
                    Error error = null;
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        error = CommerceError.Create(billingResult, "onAcknowledgePurchaseResponse() reported error.");
                    }
                    reportConsumeOrAcknowledgeResult(m_cppCommerceAndroidId, error);
                }
            };
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.acknowledgePurchase(ackParams, ackpurchasefulfilled);
            Log.v(TAG, "consumeOrAcknowledgeTransaction(): Requested acknowledgePurchase()");
        }
    }

    /**
     * Implemented in native code; each receives the handle plus a result, an Error, or, for
     * purchase results, possibly both.
     */
    private native void reportFirstPartyCatalog(long cppCommerceAndroidId, List<ProductDetails> productDetailList, Error error);
    private native void reportFirstPartyInventory(long cppCommerceAndroidId, List<Purchase> purchaseList, Error error);
    private native void reportPurchaseResult(long cppCommerceAndroidId, List<Purchase> purchaseList, Error error);
    private native void reportConsumeOrAcknowledgeResult(long cppCommerceAndroidId, Error error);
}
