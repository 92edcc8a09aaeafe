/*
 * Receives a product query's PidResponse on success, or an error code and message on failure.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.PidResponse;

public interface OnQuerySkuListener {

    void result(PidResponse response);

    void failed(int errorCode, String errorMsg);
}
