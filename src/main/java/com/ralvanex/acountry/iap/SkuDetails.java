package com.ralvanex.acountry.iap;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service describes them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mAmount;
    private final String mCurrency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        // micro-units: 990000 is 0.99
        mAmount = new BigDecimal(o.optLong("price_amount_micros")).movePointLeft(6).stripTrailingZeros().toPlainString();
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The price formatted for the buyer, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    /** The price as a number, e.g. "0.99". */
    public String getAmount() {
        return mAmount;
    }

    /** ISO 4217 code, e.g. "USD". */
    public String getCurrency() {
        return mCurrency;
    }
}
