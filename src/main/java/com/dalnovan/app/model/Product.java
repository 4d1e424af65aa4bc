/*
 * A mutable bean with one getter and setter per field, all strings, stored exactly as given with
 * no checks.
 */
package com.dalnovan.app.model;

/**
 * A product the user holds, stored in the product table.
 */
public class Product {
    /**
     * Every field starts null, so a Product made with the default constructor stays empty until
     * each setter is called.
     */
    private String product_id;
    private String product_code;
    private String product_name;
    private String product_type;

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_code() {
        return product_code;
    }

    public void setProduct_code(String product_code) {
        this.product_code = product_code;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }
}
