package com.elvalio.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the user bought, as the store reports it in its signed purchase JSON.
 */
public class Purchase {

    String mSku;
    String mToken;
    String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "Purchase: " + mOriginalJson; }
}
