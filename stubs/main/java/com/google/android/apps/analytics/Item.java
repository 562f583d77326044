// Stand-in for Google Analytics' v1 Android SDK (not served by any registry): an item of an
// e-commerce transaction.
package com.google.android.apps.analytics;

public class Item {
    private final String orderId;
    private final String sku;
    private final double price;
    private final long count;
    private final String name;
    private final String category;

    private Item(Builder b) {
        orderId = b.orderId;
        sku = b.sku;
        price = b.price;
        count = b.count;
        name = b.name;
        category = b.category;
    }

    @Override
    public String toString() {
        return "order=" + orderId + " sku=" + sku + " price=" + price + " count=" + count + " name=" + name + " category=" + category;
    }

    public static class Builder {
        private final String orderId;
        private final String sku;
        private final double price;
        private final long count;
        private String name;
        private String category;

        public Builder(String orderId, String sku, double price, long count) {
            this.orderId = orderId;
            this.sku = sku;
            this.price = price;
            this.count = count;
        }

        public Builder setItemName(String name) {
            this.name = name;
            return this;
        }

        public Builder setItemCategory(String category) {
            this.category = category;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
