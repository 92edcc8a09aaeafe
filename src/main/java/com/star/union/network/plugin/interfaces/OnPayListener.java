package com.star.union.network.plugin.interfaces;

/**
 * 支付结果；json 为 {code, cp_order_id, cp_product_id, data:商店订单原始JSON}
 */
public interface OnPayListener {

    void payFailed(int code, String msg);

    void payCancel();

    /** 服务端验单成功 */
    void paySuccess(String json);

    /** 商店支付完成，尚未验单 */
    void payComplete(String json);
}
