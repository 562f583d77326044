/*
 * Runs calls to an IabHelper one at a time. Each request method queues a Runnable, which starts at
 * once only if it is the sole entry in the queue. When the helper's callback arrives, or a caught
 * exception becomes an IABHELPER_UNKNOWN_ERROR result, the caller's listener is notified first,
 * then the head is removed and the next request starts. A request whose callback never arrives
 * holds up all later ones. isSetupDone, dispose and handleActivityResult go to the helper
 * directly, without queuing.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvanex.acountry.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class IabHelperWrapper {
    /**
     * Public, so callers can reach the helper directly and bypass the queue.
     */
    public IabHelper m_helper = null;
    /**
     * FIFO of pending requests; the head is the one in flight and stays queued until its
     * completion handler removes it.
     */
    private Queue<Runnable> m_queue = new LinkedList<>();

    public IabHelperWrapper(Context context) {
        m_helper = new IabHelper(context);
        m_helper.enableDebugLogging(true);
    }

    public boolean isSetupDone() {
        return m_helper.isSetupDone();
    }

    public void dispose() {
        m_helper.dispose();
    }

    /**
     * Not queued, since it can complete the request already sitting at the queue head.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return m_helper.handleActivityResult(requestCode,resultCode,data);
    }

    /**
     * peek rather than poll keeps the running request at the head, so onRequestAdd sees a size
     * above 1 and does not start a second one.
     */
    private void processQueue() {
        Runnable next = m_queue.peek();
        if (next != null)
            next.run();
    }

    private void onRequestAdd() {
        // A size of 1 means the queue was empty before this offer, so nothing is running and the
        // new request starts now. Example: setup queued (size 1, runs), query queued (size 2,
        // waits), setup finishes, poll leaves the query at the head and runs it.
        if(m_queue.size() == 1)
            processQueue();
    }

    /**
     * Must run exactly once per started request: an extra call drops a queued request that never
     * ran, and a missing call stalls the queue.
     */
    private void onRequestFinished() {
        Logger.info("[BillingHelper] onRequestFinished");
        m_queue.poll();
        processQueue();
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        Logger.info("[BillingHelper] startSetup(listener)");
        m_queue.offer(new Runnable() {
            @Override
            public void run() {
                m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        onStartSetup(listener, result);
                    }
                });
            }
        });

        onRequestAdd();
    }

    /**
     * The listener runs before dequeueing, so a request it queues from inside the callback sees
     * size 2 and waits, then starts when onRequestFinished polls the finished setup.
     */
    private void onStartSetup(IabHelper.OnIabSetupFinishedListener listener, IabResult result) {
        Logger.info("[BillingHelper]  onStartSetup");
        listener.onIabSetupFinished(result);
        onRequestFinished();
    }

    public void queryInventoryAsync(final IabHelper.QueryInventoryFinishedListener listener) {
        Logger.info("[BillingHelper] queryInventoryAsync(listener)");

        m_queue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    m_helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            onQueryInventoryAsync(listener, result, inv);
                        }
                    });
                }catch (Exception e) {
                    // If the helper throws, no callback will come. The listener gets the failure
                    // here and the request is dequeued, so later ones still run.
                    Logger.info("[BillingHelper] queryInventoryAsync exception: " +e.getMessage());
                    // The exception's message becomes the result text and the inventory passed on
                    // is null.
                    onQueryInventoryAsync(listener, new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, e.getMessage()), null);
                }
            }
        });

        onRequestAdd();
    }

    /**
     * Queues exactly like the no-argument overload, passing querySkuDetails and moreSkus to the
     * helper only when this request reaches the head.
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
                                    final List<String> moreSkus,
                                    final IabHelper.QueryInventoryFinishedListener listener) {
        Logger.info("[BillingHelper] queryInventoryAsync(bool, list, listener)");

        m_queue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    m_helper.queryInventoryAsync(querySkuDetails, moreSkus,
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    onQueryInventoryAsync(listener, result, inv);
                                }
                            });
                } catch (Exception e) {
                    // Fail and dequeue for the same reason as the no-argument overload.
                    Logger.info("[BillingHelper] queryInventoryAsync exception: " +e.getMessage());
                    onQueryInventoryAsync(listener, new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, e.getMessage()), null);
                }
            }
        });

        onRequestAdd();
    }

    private void onQueryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener,
                                       IabResult result, Inventory inv) {
        Logger.info("[BillingHelper]  onQueryInventoryAsync");
        listener.onQueryInventoryFinished(result, inv);
        onRequestFinished();
    }

    /**
     * act, sku, requestCode and extraData are captured now but used only when the request reaches
     * the head, which may be after earlier requests finish.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
        Logger.info("[BillingHelper] launchPurchaseFlow(activity, string, int, listener, string)");

        m_queue.offer(new Runnable() {
            @Override
            public void run() {
                // The next request starts only once this purchase flow reports back through its
                // listener, or fails here when the helper throws.
                try {
                    m_helper.launchPurchaseFlow(act, sku, requestCode,
                            new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    onLaunchPurchaseFlow(listener, result, info);
                                }
                            }, extraData);
                } catch (Exception e) {
                    Logger.info("[BillingHelper] launchPurchaseFlow exception: " +e.getMessage());
                    // On failure the listener receives a null Purchase, so it must handle info
                    // being null.
                    onLaunchPurchaseFlow(listener, new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, e.getMessage()), null);
                }
            }
        });

        onRequestAdd();
    }

    private void onLaunchPurchaseFlow(IabHelper.OnIabPurchaseFinishedListener listener,
                                      IabResult result, Purchase info) {
        Logger.info("[BillingHelper]  onLaunchPurchaseFlow");
        listener.onIabPurchaseFinished(result, info);
        onRequestFinished();
    }

    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        Logger.info("[BillingHelper] launchPurchaseFlow(purchase, listener)");

        m_queue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    m_helper.consumeAsync(purchase,
                            new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    onConsumeAsync(listener, purchase, result);
                                }
                            });
                } catch (Exception e) {
                    Logger.info("[BillingHelper] consumeAsync exception: " +e.getMessage());
                    // On failure the listener gets back the same purchase that was passed in,
                    // paired with the error result.
                    onConsumeAsync(listener, purchase, new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, e.getMessage()));
                }
            }
        });

        onRequestAdd();
    }

    /**
     * Same order as the other handlers: the listener runs first, then the next queued request
     * starts.
     */
    private void onConsumeAsync(IabHelper.OnConsumeFinishedListener listener,
                                Purchase purchase, IabResult result) {
        listener.onConsumeFinished(purchase, result);
        onRequestFinished();
    }
}
