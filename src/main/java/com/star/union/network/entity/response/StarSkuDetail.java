/*
 * Carries one store product's details for the game, set field by field. productId holds the game's
 * product id rather than the store's. The price is kept twice, as display text in price and as a
 * long amount in price_amount_micros, together with its currency code. title, type and description
 * are settable but have no getters.
 */
package com.star.union.network.entity.response;

/**
 * 一个商品的商店详情，productId 为游戏商品id
 */
public class StarSkuDetail {

    private String description;

    private String productId;

    private String price;

    private long price_amount_micros;

    private String price_currency_code;

    private String title;

    private String type;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public long getPrice_amount_micros() {
        return price_amount_micros;
    }

    public void setPrice_amount_micros(long price_amount_micros) {
        this.price_amount_micros = price_amount_micros;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
