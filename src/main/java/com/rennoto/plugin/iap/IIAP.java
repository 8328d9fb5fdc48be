/*
 * Declares the purchase plug-in: set up, query, buy, restore, tear down.
 */
package com.rennoto.plugin.iap;

public interface IIAP {

    void init();

    void requestProducts(String[] productIdArray);

    void purchase(String productId);

    void restore();

    void destroy();
}
