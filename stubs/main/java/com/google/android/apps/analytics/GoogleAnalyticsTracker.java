// Stand-in for Google Analytics' v1 Android SDK (not served by any registry): one tracker with a
// session; events and transactions are logged (tag "GoogleAnalytics") instead of being sent.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * trackTransactions logs each queued transaction and item and then empties both lists at once. The
 * real tracker instead stores them as hits that are sent on a later dispatch.
 */
public class GoogleAnalyticsTracker {
    static final String TAG = "GoogleAnalytics";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private String accountId = null;
    private final List<Transaction> transactions = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void startNewSession(String accountId, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "session " + accountId + " package=" + context.getPackageName());
    }

    public void stopSession() {
        Log.i(TAG, "session stopped " + accountId);
        accountId = null;
    }

    private void requireSession() {
        if (accountId == null)
            throw new IllegalStateException("no session");
    }

    public void trackEvent(String category, String action, String label, int value) {
        requireSession();
        Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public void addTransaction(Transaction transaction) {
        transactions.add(transaction);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public void trackTransactions() {
        requireSession();
        for (Transaction t : transactions)
            Log.i(TAG, "transaction " + t);
        for (Item i : items)
            Log.i(TAG, "item " + i);
        transactions.clear();
        items.clear();
    }
}
