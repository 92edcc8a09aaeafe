/*
 * Receives a VerifyResponse on success, or an error code and message on failure.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.VerifyResponse;

public interface OnVerifyListener {

    void result(VerifyResponse response);

    void failed(int errorCode, String errorMsg);
}
