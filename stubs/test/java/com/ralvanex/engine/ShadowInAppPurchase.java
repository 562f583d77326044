// Stand-in for the native engine (see Engine): the natives of InAppPurchase. The engine accepts a
// purchase when its signed data names the product and carries a signature, unless the setting
// "iap.accept" is false.
package com.ralvanex.engine;

import com.ralvanex.acountry.iap.InAppPurchase;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppPurchase.class)
public class ShadowInAppPurchase {
    @Implementation
    protected boolean nativePurchaseComplete(String productID, String transactionID, String version) {
        boolean accepted;
        try {
            JSONObject receipt = new JSONObject(transactionID);
            accepted = Boolean.parseBoolean(Engine.settings.getProperty("iap.accept", "true"))
                    && new JSONObject(receipt.getString("signedData")).getString("productId").equals(productID)
                    && !receipt.getString("signedData_signature").isEmpty();
        } catch (Exception e) {
            accepted = false;
        }
        Engine.record("purchaseComplete " + productID + " version=" + version + " -> " + accepted);
        return accepted;
    }

    @Implementation
    protected void nativePurchaseError(String productID, long error) {
        Engine.record("purchaseError " + productID + " " + error);
    }

    @Implementation
    protected void nativeOnLoadPrices(HashMap<String, String> prices, HashMap<String, String> amounts, HashMap<String, String> currency) {
        Engine.record("prices " + new TreeMap<>(prices) + " amounts=" + new TreeMap<>(amounts) + " currency=" + new TreeMap<>(currency));
    }
}
