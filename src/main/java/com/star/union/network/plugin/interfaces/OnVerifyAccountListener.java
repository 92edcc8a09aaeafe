/*
 * Reports the outcome of an account verification; ThirdGPG.process turns success, failure and
 * cancel into the game listeners' verify callbacks.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.AccountInfo;

/**
 * 账号校验结果，方法名沿用登录回调
 */
public interface OnVerifyAccountListener {

    void onLoginSucceed(String channelUserId, AccountInfo accountInfo);

    void onLoginFailed(String channelUserId, int errorCode, String errorMsg);

    void onLoginCancel(String channelUserId);
}
