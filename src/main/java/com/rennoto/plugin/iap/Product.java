/*
 * Holds a product's id and its price, both fixed at construction; the price is text such as
 * "$0.99".
 */
package com.rennoto.plugin.iap;

public class Product {

    private final String _id;
    private final String _price;

    public Product(String id, String price) {
        _id = id;
        _price = price;
    }

    public String getId() {
        return _id;
    }

    public String getPrice() {
        return _price;
    }
}
