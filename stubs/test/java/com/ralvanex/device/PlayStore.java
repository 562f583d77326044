// Stand-in for Google Play's billing on the device: the In-app Billing v3 service and the old
// Market Billing service, with the store's buy page. Its products come from play-store.properties.
// The buyer never pays: a buy page ends cancelled (v3) or answers RESULT_USER_CANCELED (old API),
// and no item is owned. Only test code may set paid, and then the buy page completes: the
// purchase is signed with the store's key and owned until consumed.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore {
    static final String VENDING = "com.android.vending";
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    static final int MAX_SKUS = 20;

    private final Application app;
    private final Properties products = new Properties();
    private final KeyPair key;
    /** purchase token -> signed purchase data, for owned items */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private final Map<String, String> signatures = new LinkedHashMap<>();
    private String pendingSku;
    private String pendingPayload;
    private long pendingRequestId = -1;
    private long nextRequestId = 1;

    /** Whether the buyer pays on the buy page; false unless test code sets it. */
    public boolean paid = false;
    /** The number of products each v3 details request asked for. */
    public final List<Integer> detailRequests = new ArrayList<>();

    public PlayStore(Application app) throws Exception {
        this.app = app;
        try (InputStream in = PlayStore.class.getResourceAsStream("/play-store.properties")) {
            products.load(in);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    /** Makes both billing services bindable, as an installed Play Store would. */
    public PlayStore install() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING),
                new ComponentName(VENDING, "com.google.android.finsky.billing.iab.InAppBillingService"), v3);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage(VENDING),
                new ComponentName(VENDING, "com.google.android.finsky.billing.iab.MarketBillingService"), market);
        return this;
    }

    public boolean owns(String sku) {
        for (String data : owned.values())
            if (data.contains("\"productId\":\"" + sku + "\""))
                return true;
        return false;
    }

    private PendingIntent buyPage(String sku) {
        Intent page = new Intent("com.android.vending.billing.PURCHASE").setClassName(VENDING, VENDING + ".billing.PurchaseActivity").putExtra("sku", sku);
        return PendingIntent.getActivity(app, 0, page, PendingIntent.FLAG_IMMUTABLE);
    }

    private String purchase(String sku, String payload) throws Exception {
        JSONObject data = new JSONObject();
        data.put("orderId", "GPA." + UUID.randomUUID());
        data.put("packageName", app.getPackageName());
        data.put("productId", sku);
        data.put("purchaseTime", System.currentTimeMillis());
        data.put("purchaseState", 0);
        data.put("developerPayload", payload);
        data.put("purchaseToken", UUID.randomUUID().toString());
        String json = data.toString();
        // The signature uses a key pair this instance generates for itself, whereas the real store
        // signs with the app's own licensing key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        owned.put(data.getString("purchaseToken"), json);
        signatures.put(data.getString("purchaseToken"), Base64.getEncoder().encodeToString(signer.sign()));
        return data.getString("purchaseToken");
    }

    /**
     * The buyer leaves the buy page the activity opened: the purchase completes only when paid.
     */
    public void finishBuyPage(Activity activity) throws Exception {
        if (pendingRequestId >= 0) {
            long requestId = pendingRequestId;
            pendingRequestId = -1;
            if (paid)
                purchase(pendingSku, pendingPayload);
            // Only the RESPONSE_CODE broadcast is sent here, while the real Market Billing service
            // would also announce a completed purchase with an IN_APP_NOTIFY broadcast.
            app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .putExtra("request_id", requestId).putExtra("response_code", paid ? OK : USER_CANCELED));
            return;
        }
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent result = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (paid) {
            String token = purchase(pendingSku, pendingPayload);
            result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", owned.get(token)).putExtra("INAPP_DATA_SIGNATURE", signatures.get(token));
            resultCode = Activity.RESULT_OK;
        } else {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, result);
    }

    private final IInAppBillingService.Stub v3 = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the inapp type counts as supported here, whereas the real service also supports
            // subs.
            return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            detailRequests.add(skus.size());
            if (skus.size() > MAX_SKUS) {
                answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                String product = products.getProperty(sku);
                if (product == null)
                    continue;
                String[] p = product.split(" ", 3);
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + p[2]
                        + "\",\"price_amount_micros\":" + p[0] + ",\"price_currency_code\":\"" + p[1] + "\"}");
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (!products.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            } else if (owns(sku)) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            } else {
                pendingSku = sku;
                pendingPayload = developerPayload;
                answer.putInt("RESPONSE_CODE", OK);
                answer.putParcelable("BUY_INTENT", buyPage(sku));
            }
            return answer;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            // The item list always stays empty in this stub, whereas the real service lists each
            // owned product id beside its data; continuationToken and type go unused.
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures.values()));
            return answer;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            signatures.remove(purchaseToken);
            return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
    };

    private final IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
        public Bundle sendBillingRequest(Bundle request) {
            Bundle answer = new Bundle();
            String method = request.getString("BILLING_REQUEST");
            if ("CHECK_BILLING_SUPPORTED".equals(method)) {
                answer.putInt("RESPONSE_CODE", OK);
            } else if ("REQUEST_PURCHASE".equals(method)) {
                String sku = request.getString("ITEM_ID");
                if (!products.containsKey(sku)) {
                    answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
                } else {
                    pendingSku = sku;
                    pendingPayload = request.getString("DEVELOPER_PAYLOAD");
                    pendingRequestId = nextRequestId++;
                    answer.putInt("RESPONSE_CODE", OK);
                    answer.putLong("REQUEST_ID", pendingRequestId);
                    answer.putParcelable("PURCHASE_INTENT", buyPage(sku));
                }
            } else {
                // Every other request, such as GET_PURCHASE_INFORMATION or RESTORE_TRANSACTIONS,
                // gets DEVELOPER_ERROR here, where the real Market Billing service handles them.
                answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            }
            return answer;
        }
    };
}
