/*
 * Holds a fixed Amazon user id and marketplace together with remaining and consumed counters that
 * start at zero and can be reset at any time.
 */
package com.ralvanex.acountry.iap;

public class AmazonUserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;
    /**
     * volatile so a count set on one thread is seen by reads on another; setters check no range,
     * so negatives are stored as given.
     */
    private volatile int remaining = 0;
    private volatile int consumed = 0;

    public AmazonUserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public int getRemaining() {
        return this.remaining;
    }

    public int getConsumed() {
        return this.consumed;
    }
}
