// Stand-in for Google Play Billing's ProductDetails, read from the product JSON the store holds.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;

    ProductDetails(String jsonString) throws JSONException {
        json = new JSONObject(jsonString);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    // 非一次性商品时为 null
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject offer;

        OneTimePurchaseOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getFormattedPrice() {
            return offer.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return offer.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return offer.optString("priceCurrencyCode");
        }
    }
}
