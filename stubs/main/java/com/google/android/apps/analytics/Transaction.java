// Stand-in for Google Analytics' v1 Android SDK (not served by any registry): an e-commerce
// transaction.
package com.google.android.apps.analytics;

public class Transaction {
    private final String orderId;
    private final double totalCost;
    private final String storeName;
    private final double totalTax;
    private final double shippingCost;

    private Transaction(Builder b) {
        orderId = b.orderId;
        totalCost = b.totalCost;
        storeName = b.storeName;
        totalTax = b.totalTax;
        shippingCost = b.shippingCost;
    }

    @Override
    public String toString() {
        return "order=" + orderId + " total=" + totalCost + " store=" + storeName + " tax=" + totalTax + " shipping=" + shippingCost;
    }

    public static class Builder {
        private final String orderId;
        private final double totalCost;
        private String storeName;
        private double totalTax;
        private double shippingCost;

        public Builder(String orderId, double totalCost) {
            this.orderId = orderId;
            this.totalCost = totalCost;
        }

        public Builder setStoreName(String storeName) {
            this.storeName = storeName;
            return this;
        }

        public Builder setTotalTax(double totalTax) {
            this.totalTax = totalTax;
            return this;
        }

        public Builder setShippingCost(double shippingCost) {
            this.shippingCost = shippingCost;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
