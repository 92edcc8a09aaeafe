/*
 * Gson target holding the order id that comes back when an order is created.
 */
package com.star.union.network.entity.response;

public class OrderInfo {

    public String order_id;

    public String getOrder_id() {
        return order_id;
    }
}
