/*
 * Turns each purchase callback into one line of text for a consumer, so tests can compare a list
 * of lines and the example can print them; only the product-query and restore failures carry their
 * message into the line.
 */
package com.rennoto.plugin.iap;

import java.util.function.Consumer;

/** The game's side of the purchase plug-in: tells each callback as a line. */
public class IAPCallbacks implements IIAPHandler {

    private final Consumer<String> out;

    public IAPCallbacks(Consumer<String> out) {
        this.out = out;
    }

    public void onInitialized(boolean success) {
        out.accept("initialized " + success);
    }

    /**
     * Appends id=price for each product in the array's order, so coins at $0.99 and gems at $4.99
     * give "products coins=$0.99 gems=$4.99"; an empty array gives just "products".
     */
    public void onRequestProductsSuccess(Product[] products) {
        StringBuilder line = new StringBuilder("products");
        for (Product product : products) {
            line.append(' ').append(product.getId()).append('=').append(product.getPrice());
        }
        out.accept(line.toString());
    }

    public void onRequestProductsFailure(String errorMsg) {
        out.accept("products failed: " + errorMsg);
    }

    public void onPurchaseSuccess(Product product) {
        out.accept("purchased " + product.getId());
    }

    /**
     * The error message is left out, so a test's expected line depends only on the product id.
     */
    public void onPurchaseFailure(String productId, String errorMsg) {
        out.accept("purchase failed " + productId);
    }

    public void onPurchaseCanceled(String productId) {
        out.accept("purchase canceled " + productId);
    }

    public void onRestoreProduct(String productId) {
        out.accept("restored " + productId);
    }

    public void onRestoreSuccess() {
        out.accept("restore done");
    }

    public void onRestoreFailure(String errorMsg) {
        out.accept("restore failed: " + errorMsg);
    }

    public void onDestroyed() {
        out.accept("destroyed");
    }
}
