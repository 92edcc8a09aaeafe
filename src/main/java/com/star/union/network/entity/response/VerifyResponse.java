/*
 * Gson target for the order verification reply. It holds the game and store ids for both the order
 * and the product, a sandbox flag, a US dollar price as a double, and the transaction date as the
 * server's raw string.
 */
package com.star.union.network.entity.response;

/**
 * 服务端验单结果
 */
public class VerifyResponse {

    public String cp_order_id;

    public String cp_product_id;

    public String product_id;

    public String order_id;

    public boolean sand_box;

    public double usd_price;

    public String trans_date;

    public String getCp_order_id() {
        return cp_order_id;
    }

    public String getCp_product_id() {
        return cp_product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public boolean isSand_box() {
        return sand_box;
    }

    public double getUsd_price() {
        return usd_price;
    }

    public String getTrans_date() {
        return trans_date;
    }
}
