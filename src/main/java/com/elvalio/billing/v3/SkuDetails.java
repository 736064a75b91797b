package com.elvalio.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: its id and its price, formatted and in micro-units
 * (1,000,000 to one unit of the currency).
 */
public class SkuDetails {

    String mSku;
    String mPrice;
    long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.getString("price");
        mPriceAmountMicros = o.getLong("price_amount_micros");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
}
