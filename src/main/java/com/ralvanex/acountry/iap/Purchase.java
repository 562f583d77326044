/*
 * Parses the purchase JSON once and keeps the original string and its signature unchanged for the
 * caller. Order id, product id and token are read with optString, so missing fields become empty
 * strings. Malformed JSON throws JSONException from the constructor.
 */
package com.ralvanex.acountry.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service signed it: the original JSON and its signature.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        // Uses the "purchaseToken" key when "token" is absent. When both are absent the token is
        // empty, which consumeAsync reports as -1007.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
