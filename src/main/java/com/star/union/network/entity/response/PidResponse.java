/*
 * Gson target for the product id mapping, holding one Product per entry.
 */
package com.star.union.network.entity.response;

import java.util.List;

/**
 * 游戏商品id 与商店商品id 的对应
 */
public class PidResponse {

    public List<Product> product_ids;

    public List<Product> getProduct_ids() {
        return product_ids;
    }
}
