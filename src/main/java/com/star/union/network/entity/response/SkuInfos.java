/*
 * Filled through setters only. It holds a result code, a message and a StarSkuDetail list under
 * the field names code, data and message.
 */
package com.star.union.network.entity.response;

import java.util.List;

/**
 * 交给游戏的商品详情：{code, data, message}
 */
public class SkuInfos {

    private int code;

    private List<StarSkuDetail> data;

    private String message;

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(List<StarSkuDetail> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
