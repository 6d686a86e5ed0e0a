// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing).
// There is no Play Store here: the client keeps a small local store, listed as the Play Console
// would in stubs/res/play_store_products.json, and answers unpaid, so a billing flow ends with
// BILLING_UNAVAILABLE and no purchase. Only tests (src/test) may make it
// paid, through the static test hook paidPurchaseFactory; the app's signature check still applies.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // ---- 测试钩子：只有 src/test 里的代码使用，主代码不碰 ----

    /** 测试用的“付款”：给出一笔由测试自己的密钥签名的购买；为 null（默认）时购买流程以未付款结束 */
    public interface PaidPurchaseFactory {
        Purchase pay(String productId, String obfuscatedAccountId, String obfuscatedProfileId) throws Exception;
    }

    public static PaidPurchaseFactory paidPurchaseFactory;

    // 本地商店上架的商品（Play 的商品 JSON），商品查询只从这里找
    private static final Map<String, ProductDetails> storeProducts = new LinkedHashMap<>();
    // 已付款未消耗的购买，和 Play 为账号保存的一样
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    // 商品和 Play Console 一样不由应用给出：从类路径上的 play_store_products.json 上架
    static {
        try (InputStream in = BillingClient.class.getResourceAsStream("/play_store_products.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                addStoreProduct(products.getJSONObject(i).toString());
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** 上架一个商品（商品目录和测试用），productJson 如 {"productId":..,"type":"inapp","title":..,"oneTimePurchaseOfferDetails":{..}} */
    public static void addStoreProduct(String productJson) throws Exception {
        ProductDetails details = new ProductDetails(productJson);
        storeProducts.put(details.getProductId(), details);
    }

    /** 测试用：清空商品、已购和付款工厂 */
    public static void reset() {
        storeProducts.clear();
        ownedPurchases.clear();
        paidPurchaseFactory = null;
    }

    // ---- 客户端 ----

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in Play Billing, build() throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // 结果和真实服务一样在主线程稍后回调
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Always succeeds here and never calls onBillingServiceDisconnected; Play Billing can fail to
     * connect or drop the connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        if (!ready) {
            post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = storeProducts.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * Owned purchases are static, so they are shared by every client rather than kept per Play
     * account, and a product owned once blocks the flow for all clients.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult result;
        List<Purchase> purchases = null;
        if (findOwned(productId, null) != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned");
        } else if (paidPurchaseFactory == null) {
            // 没有可用的付款方式：未付款
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no payment method");
        } else {
            try {
                Purchase purchase = paidPurchaseFactory.pay(productId, params.obfuscatedAccountId, params.obfuscatedProfileId);
                ownedPurchases.add(purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
            } catch (Exception e) {
                result = new BillingResult(BillingResponseCode.ERROR, String.valueOf(e.getMessage()));
            }
        }
        BillingResult flowResult = result;
        List<Purchase> flowPurchases = purchases;
        post(() -> listener.onPurchasesUpdated(flowResult, flowPurchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * No ready check here; Play Billing answers SERVICE_DISCONNECTED on a client that is not
     * connected.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase owned = findOwned(null, params.purchaseToken);
        if (owned != null) {
            ownedPurchases.remove(owned);
        }
        BillingResult result = owned != null ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    /**
     * The product type in params is ignored and every owned purchase is returned; Play Billing
     * lists only purchases of the type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    // 按商品id或购买令牌找已购
    private static Purchase findOwned(String productId, String purchaseToken) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProductId().equals(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
