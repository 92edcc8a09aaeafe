/*
 * Order creation result; exactly one method runs, on the main thread.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.OrderInfo;

public interface OnBuildOrderListener {

    void success(OrderInfo orderInfo);

    void failed(int errorCode, String errorMsg);
}
