/*
 * One mapping entry, read from JSON: the game's product id, the store product id and a sale type.
 */
package com.star.union.network.entity.response;

public class Product {

    public String cp_product_id;

    public String product_id;

    /** 2：订阅 */
    public int sale_type;

    public String getCp_product_id() {
        return cp_product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public int getSale_type() {
        return sale_type;
    }
}
