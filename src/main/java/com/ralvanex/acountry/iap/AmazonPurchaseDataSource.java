/*
 * Keeps one purchase record per user in Android SharedPreferences, using the user id as the
 * preferences file name and saving a receipt id and a status name. createPurchase writes both
 * values, getPurchaseRecord reads them back into an AmazonIapManager.PurchaseRecord, and
 * updatePurchaseStatus rewrites them only when a record already exists. Each user file holds a
 * single receipt, so a later write replaces the earlier one. open and close do nothing, so no call
 * order is required.
 */
package com.ralvanex.acountry.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvanex.acountry.Logger;

public class AmazonPurchaseDataSource {

    /**
     * Supplies the mActivity used as the Context for every preferences lookup in this class.
     */
    private final PaymentSystemAmazon_v2 mPaymentSystem;
    private static final String TAG = "[AmazonIAPManager] ";

    public AmazonPurchaseDataSource(final PaymentSystemAmazon_v2 paymentSystem) {
        mPaymentSystem = paymentSystem;
    }

    /**
     * Statuses are saved as text with toString and parsed back with valueOf; UNKNOWN's name is
     * also the default text for an absent key.
     */
    public enum PurchaseStatus {
        PAID,
        FULFILLED,
        UNAVAILABLE,
        UNKNOWN
    }

    public void open() {

    }

    public void close() {

    }

    /**
     * commit writes synchronously before returning; a null status fails at status.toString()
     * before anything is written.
     */
    public void createPurchase(final String receiptId,
                               final String userId,
                               final PurchaseStatus status) {
        Logger.info(TAG + "createPurchase: receiptId (" + receiptId + ")," +
                "userId (" + userId + "), " +
                "status (" + status + ")");

        SharedPreferences settings =  mPaymentSystem.mActivity.getSharedPreferences(userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("receiptId", receiptId);
        editor.putString("status", status.toString());
        editor.commit();
    }

    /**
     * Looks up by userId only and uses receiptId just in log text, so the returned record carries
     * whatever receipt is stored for that user; returns null when either key is missing or holds
     * the text "UNKNOWN".
     */
    public final AmazonIapManager.PurchaseRecord getPurchaseRecord(final String receiptId,
                                                final String userId) {
        Logger.info(TAG + "getPurchaseRecord: receiptId (" + receiptId + "), "
                +"userId (" + userId +")");

        AmazonIapManager.PurchaseRecord record = null;
        SharedPreferences settings =  mPaymentSystem.mActivity.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // Defaulting missing keys to UNKNOWN's name makes an absent record and a stored UNKNOWN
        // status look the same.
        String stored_receiptId = settings.getString("receiptId", PurchaseStatus.UNKNOWN.toString());
        String stored_status = settings.getString("status", PurchaseStatus.UNKNOWN.toString());

        if(TextUtils.equals(stored_receiptId, PurchaseStatus.UNKNOWN.toString())
                || TextUtils.equals(stored_status, PurchaseStatus.UNKNOWN.toString())) {
            Logger.info(TAG + "getPurchaseRecord: user id not match, " +
                    "receipt id (" + receiptId + "), " +
                    "userId (" + userId +")");
        }  else {
            record = new AmazonIapManager.PurchaseRecord();
            record.setUserId(userId);
            record.setReceiptId(stored_receiptId);
            // valueOf throws IllegalArgumentException if the stored status text is not the name of
            // a constant.
            record.setStatus(PurchaseStatus.valueOf(stored_status));
            Logger.info(TAG + "getPurchaseRecord: record found for receipt id (" +
                    receiptId + ")");
        }

        return record;
    }

    /**
     * Returns false only when no record exists for userId; otherwise it stores receiptId and
     * toStatus and returns true. A null fromStatus skips the check, and a mismatch is only logged:
     * stored PAID with fromStatus FULFILLED and toStatus FULFILLED logs the mismatch, saves
     * FULFILLED and returns true.
     */
    public boolean updatePurchaseStatus(final String receiptId,
                                        final String userId,
                                        final PurchaseStatus fromStatus,
                                        final PurchaseStatus toStatus) {
        Logger.info(TAG + "updatePurchaseStatus: receiptId (" + receiptId + "), " +
                "status:(" + fromStatus + "->" + toStatus + ")");

        boolean result = false;

        SharedPreferences settings =  mPaymentSystem.mActivity.getSharedPreferences(userId, Context.MODE_PRIVATE);
        String stored_receiptId = settings.getString("receiptId", PurchaseStatus.UNKNOWN.toString());
        String stored_status = settings.getString("status", PurchaseStatus.UNKNOWN.toString());

        if(TextUtils.equals(stored_receiptId, PurchaseStatus.UNKNOWN.toString())
                || TextUtils.equals(stored_status, PurchaseStatus.UNKNOWN.toString())) {
            Logger.info(TAG + "updatePurchaseStatus: user id not match, " +
                    "receipt id (" + receiptId + "), " +
                    "userId (" + userId +")");
        }  else {
            if(fromStatus != null) {
                PurchaseStatus curr_status = PurchaseStatus.valueOf(stored_status);
                if (curr_status != fromStatus) {
                    Logger.info(TAG + "updatePurchaseStatus: status not match, " +
                            "curr_status (" + curr_status + ")" +
                            ", fromStatus (" + fromStatus + ")");
                }
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("receiptId", receiptId);
            editor.putString("status", toStatus.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, unlike the synchronous commit in createPurchase.
            editor.apply();
            Logger.info(TAG + "updatePurchaseStatus: for receipt id (" +
                    receiptId + ")");

            result = true;
        }

        return result;
    }

}
