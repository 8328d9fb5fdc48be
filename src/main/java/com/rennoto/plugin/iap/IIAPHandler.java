/*
 * Declares the callbacks that carry results back to the game: setup, product lists, each
 * purchase's outcome, restored products, the end of a restore, and teardown.
 */
package com.rennoto.plugin.iap;

public interface IIAPHandler {

    void onInitialized(boolean success);

    void onRequestProductsSuccess(Product[] products);

    void onRequestProductsFailure(String errorMsg);

    void onPurchaseSuccess(Product product);

    void onPurchaseFailure(String productId, String errorMsg);

    void onPurchaseCanceled(String productId);

    void onRestoreProduct(String productId);

    void onRestoreSuccess();

    void onRestoreFailure(String errorMsg);

    void onDestroyed();
}
