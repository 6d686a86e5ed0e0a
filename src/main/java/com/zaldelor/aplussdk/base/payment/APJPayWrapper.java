/*
 * Runs the Google Play purchase lifecycle as a lazily created singleton that is also the billing
 * client's purchase listener. buyProduct creates a server order, then launchBilling puts the order
 * ids into the billing flow. The store answers through onPurchasesUpdated, and finishPurchase
 * uploads the purchase, consumes one-time items and reports through paySuccess or payFail.
 * onResume runs finishPurchase again for owned one-time purchases, so uploads that failed earlier
 * are retried. Shared state: the current order id and product kind, a set of tokens in progress
 * that blocks double handling, and tracked prices waiting for a payment to succeed.
 */
package com.zaldelor.aplussdk.base.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zaldelor.aplussdk.base.common.APJDeviceUtil;
import com.zaldelor.aplussdk.base.common.Callback;
import com.zaldelor.aplussdk.base.language.APJLanguageUtil;
import com.zaldelor.aplussdk.base.network.wrapper.APJHttp;
import com.zaldelor.aplussdk.base.network.wrapper.APJOrderListener;
import com.zaldelor.aplussdk.base.network.wrapper.APJUploadPurchaseListener;
import com.zaldelor.aplussdk.base.third.APJThirdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play 支付：建单 → 拉起结算 → 上报（含本地验签）→ 消耗 → 回调游戏并打点 buy_total。
 * 结算的错误码映射为 4000 + 结算码（-3 → 3997 … 8 → 4008），自身的失败用 4100/4101/4105。
 */
public class APJPayWrapper implements PurchasesUpdatedListener {

    // 日本未成年人超出月度课金上限
    public static final int PaymentLimitedCode = 4200;

    /**
     * Billing success code, compared against every result code below.
     */
    private static final int OK = BillingClient.BillingResponseCode.OK;

    /**
     * Created on the first getInstance call; the constructor starts connecting at once, so the
     * application must already be available.
     */
    private static APJPayWrapper instance;

    private final BillingClient billingClient;
    /**
     * Overwritten by each successful order creation; onPurchasesUpdated reports failures under
     * whatever value it holds at that moment.
     */
    private String currentApjOrderId = "";//进行中购买的APJ订单号
    /**
     * Chooses the upload path in onPurchasesUpdated; onResume ignores it and treats every purchase
     * as one-time.
     */
    private boolean currentIsInApp = true;//进行中购买是否一次性商品
    // 正在上报的购买令牌，避免 onResume 与购买回调重复处理同一笔
    private final Set<String> finishingTokens = new HashSet<>();
    // APJ订单号 -> 游戏传入的价格，付款成功时以 buy_total 打点（AppsFlyer 的 af_purchase）
    private final Map<String, Map<String, Object>> buyValues = new HashMap<>();

    /**
     * Synchronized so that concurrent first calls build only one billing client.
     */
    public static synchronized APJPayWrapper getInstance() {
        if (instance == null) {
            instance = new APJPayWrapper();
        }
        return instance;
    }

    private APJPayWrapper() {
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated, where
        // finishPurchase skips them until they are paid.
        billingClient = BillingClient.newBuilder(APJDeviceUtil.getApplication()).setListener(this).enablePendingPurchases().build();
        // The startup connection only logs its result; every operation calls connect again before
        // using the client.
        connect(code -> APJDeviceUtil.print("Google Billing 连接结果: " + code));
    }

    // 连上结算服务后回调结算码，已连接时直接回调 OK
    private void connect(Callback<Integer> callback) {
        // A ready client skips the connection step and answers OK straight away.
        if (billingClient.isReady()) {
            callback.callback(OK);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                callback.callback(billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next connect call sees isReady false and starts a
                // new connection.
                APJDeviceUtil.print("Google Billing 连接断开");
            }
        });
    }

    private void queryDetails(List<String> productIds, String type, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    /**
     * 购买商品。uid 是游戏方订单号，cpInfo 为游戏自定义信息；isInApp 为 false 时按订阅购买并上报。
     */
    public void buyProduct(String uid, String productId, String cpInfo, String productCount, String priceAmount, String priceCurrency, String priceValue, boolean isInApp) {
        // 角色信息取 syncRoleInfo 最新保存的角色
        APJHttp.createOrder(productId, APJThirdManager.getRoleInfo("gAccountId"), APJThirdManager.getRoleInfo("gServerId"), APJThirdManager.getRoleInfo("gRoleId"), uid, null, cpInfo, new APJOrderListener() {
            @Override
            public void onSuccess(String apjOrderId, String tpOrderId) {
                // Stored only after the server order exists, so a failed order creation leaves the
                // previous values in place.
                currentApjOrderId = apjOrderId;
                currentIsInApp = isInApp;
                Map<String, Object> values = new HashMap<>();
                values.put("af_revenue", priceAmount);
                values.put("af_currency", priceCurrency);
                values.put("af_quantity", productCount);
                values.put("af_content_id", productId);
                // Keyed by APJ order id so that paySuccess can remove and send this entry; no
                // failure path here removes it.
                buyValues.put(apjOrderId, values);
                // isInApp picks the product type: true gives INAPP, false gives SUBS.
                launchBilling(productId, isInApp ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS, apjOrderId, tpOrderId);
            }

            @Override
            public void onFail(int code, String message) {
                // No APJ order exists yet, so the failure is reported with an empty order id.
                payFail("", code);
            }
        });
    }

    // 订单号放进购买里：obfuscatedProfileId = APJ订单号，obfuscatedAccountId = 游戏方订单号，上报时从购买 JSON 读回
    private void launchBilling(String productId, String type, String apjOrderId, String cpOrderId) {
        connect(code -> {
            // Billing codes map into the 4000 range; code 3 becomes 4003 and -1 becomes 3999.
            if (code != OK) {
                payFail(apjOrderId, 4000 + code);
                return;
            }
            queryDetails(Collections.singletonList(productId), type, (result, detailsList) -> {
                if (result.getResponseCode() != OK) {
                    payFail(apjOrderId, 4000 + result.getResponseCode());
                    return;
                }
                // The query succeeded but returned nothing, which gets the SDK's own code 4100
                // instead of a billing code.
                if (detailsList.isEmpty()) {//商店里没有这个商品
                    payFail(apjOrderId, 4100);
                    return;
                }
                // Only the first entry is used, matching the single id queried.
                BillingFlowParams.ProductDetailsParams detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detailsList.get(0)).build();
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(detailsParams))
                        .setObfuscatedProfileId(apjOrderId)
                        .setObfuscatedAccountId(cpOrderId)
                        .build();
                // OK only means the store sheet opened; the purchase outcome arrives later in
                // onPurchasesUpdated.
                BillingResult launchResult = billingClient.launchBillingFlow(APJDeviceUtil.getActivity(), flowParams);
                if (launchResult.getResponseCode() != OK) {
                    payFail(apjOrderId, 4000 + launchResult.getResponseCode());
                }
            });
        });
    }

    // 结算流程结束
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancellation and other billing errors are reported against the last created order; a
        // user cancel, code 1, gives 4001.
        if (billingResult.getResponseCode() != OK) {
            payFail(currentApjOrderId, 4000 + billingResult.getResponseCode());
        } else if (purchases == null || purchases.isEmpty()) {
            // OK with no purchases gets the SDK code 4101.
            payFail(currentApjOrderId, 4101);
        } else {
            for (Purchase purchase : purchases) {
                // Every purchase in the update is handled with the same current product kind.
                finishPurchase(purchase, currentIsInApp);
            }
        }
    }

    /**
     * 上报已付款的购买，一次性商品上报成功后消耗，再回调游戏成功。待付款的留给之后的 onResume。
     * 上报失败不消耗，onResume 时会再次上报；验签失败（13026）已由 uploadPurchase 上报失败原因。
     */
    private void finishPurchase(Purchase purchase, boolean isInApp) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            APJDeviceUtil.print("purchase pending: " + purchase.getOriginalJson());
            return;
        }
        String token = purchase.getPurchaseToken();
        // add returns false when the token is already being handled, such as when onResume finds a
        // purchase whose purchase callback is still uploading.
        if (!finishingTokens.add(token)) {
            return;
        }
        APJUploadPurchaseListener listener = new APJUploadPurchaseListener() {
            @Override
            public void onSuccess(String productId, String apjOrderId, String cpOrderId) {
                if (!isInApp) {//订阅由服务器确认，不消耗
                    finishingTokens.remove(token);
                    paySuccess(productId, apjOrderId, cpOrderId);
                    return;
                }
                // The purchase is consumed only after a successful upload, so a purchase that
                // fails to upload stays owned and onResume uploads it again.
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, purchaseToken) -> {
                    // The token is released whatever the consume result, so a later retry from
                    // onResume can proceed.
                    finishingTokens.remove(token);
                    if (result.getResponseCode() == OK) {
                        paySuccess(productId, apjOrderId, cpOrderId);
                    } else {
                        // Upload succeeded but consume failed: the game gets 4105 and the purchase
                        // stays owned.
                        payFail(apjOrderId, 4105);
                    }
                });
            }

            @Override
            public void onFail(String apjOrderId, int code, String message) {
                // Releasing the token lets a later onResume upload the purchase again.
                finishingTokens.remove(token);
                APJHttp.getSdkCallback().onApjSDKPaymentFail(code, APJLanguageUtil.getCodeString(code));
            }
        };
        // The product kind chooses between the one-time and subscription upload calls.
        if (isInApp) {
            APJHttp.uploadPurchase(purchase, listener);
        } else {
            APJHttp.uploadSubscriptionOrder(purchase, listener);
        }
    }

    // 回调游戏成功，并以 buy_total 打点游戏传入的价格
    private void paySuccess(String productId, String apjOrderId, String cpOrderId) {
        APJHttp.getSdkCallback().onApjSDKPaymentSuccess(productId, apjOrderId, cpOrderId);
        // The game is notified first; an order with no stored prices passes null as the event
        // values.
        APJThirdManager.sdkEvent("buy_total", false, buyValues.remove(apjOrderId));
    }

    // 回调游戏失败，有APJ订单号时上报失败原因
    private void payFail(String apjOrderId, int code) {
        // The code's localized text goes to the game, and the order id, even when empty, goes to
        // uploadError with the code.
        APJHttp.getSdkCallback().onApjSDKPaymentFail(code, APJLanguageUtil.getCodeString(code));
        APJHttp.uploadError(apjOrderId, code);
    }

    /**
     * 查询商品信息，成功时回调 JSON 数组：productId、title、price（带货币的价格文字）、priceAmountMicros、currency。
     */
    public void queryProductInfo(List<String> productIds, String type) {
        connect(code -> {
            if (code != OK) {
                // On connection failure, the localized text of 4000 plus the code is returned in
                // place of the JSON.
                APJHttp.getSdkCallback().onApjSDKQueryProductInfoResult(false, APJLanguageUtil.getCodeString(4000 + code));
                return;
            }
            queryDetails(productIds, type, (result, detailsList) -> {
                if (result.getResponseCode() != OK) {
                    APJHttp.getSdkCallback().onApjSDKQueryProductInfoResult(false, APJLanguageUtil.getCodeString(4000 + result.getResponseCode()));
                    return;
                }
                JSONArray array = new JSONArray();
                for (ProductDetails details : detailsList) {
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    // Products without a one-time offer, such as subscriptions, are left out, so a
                    // SUBS query returns an empty array.
                    if (offer == null) {
                        continue;
                    }
                    Map<String, Object> item = new HashMap<>();
                    item.put("productId", details.getProductId());
                    item.put("title", details.getTitle());
                    item.put("price", offer.getFormattedPrice());
                    // Micros are millionths of the currency unit; 1990000 means 1.99.
                    item.put("priceAmountMicros", offer.getPriceAmountMicros());
                    item.put("currency", offer.getPriceCurrencyCode());
                    array.put(new JSONObject(item));
                }
                // An id the store does not know is simply missing from the array; it is not
                // reported as an error.
                APJHttp.getSdkCallback().onApjSDKQueryProductInfoResult(true, array.toString());
            });
        });
    }

    // 回到前台时补处理已付款但未上报的一次性商品
    public void onResume() {
        connect(code -> {
            if (code != OK) {
                return;
            }
            // Only one-time products are queried, so subscriptions are never retried here.
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                if (result.getResponseCode() != OK) {
                    APJDeviceUtil.print("onResume() queryPurchases error: " + result.getDebugMessage());
                    return;
                }
                for (Purchase purchase : purchases) {
                    // Owned one-time purchases are uploaded and consumed again; tokens already in
                    // progress are skipped inside finishPurchase.
                    finishPurchase(purchase, true);
                }
            });
        });
    }
}
