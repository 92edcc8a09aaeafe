/*
 * StarUnionSDK calls exactly one of these per bind or unbind, on the main thread.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.AccountInfo;

/**
 * 绑定、解绑结果
 */
public interface OnBindListener {

    void onBindSuccess(AccountInfo info);

    void onBindFailed(int code, String msg);
}
