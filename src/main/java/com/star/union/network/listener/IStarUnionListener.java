/*
 * Callbacks a game registers with StarUnionSDK. Each operation has a success and a failure method,
 * and login, bind, unbind and verify also have a cancel method. StarUnionSDK calls loginSuccess
 * and loginFailed on the main thread after guest login, and calls loadSkuFailed and loadSubFailed
 * on the caller's thread.
 */
package com.star.union.network.listener;

import com.star.union.network.entity.response.AccountInfo;

/**
 * 游戏注册的回调，通过 StarUnionSDK.getElvaTorListeners() 加入
 */
public interface IStarUnionListener {

    void onNewToken(String token);

    void unReadMessage(String json);

    void loginSuccess(String channel, AccountInfo info);

    void loginFailed(int code, String channel, String msg);

    void cancelLogin();

    void bindSuccess(AccountInfo info);

    void bindFailed(int code, String msg);

    void cancelBind();

    void unBindSuccess(AccountInfo info);

    void unBindFailed(int code, String msg);

    void cancelUnBind();

    void verifySuccess(String channel, AccountInfo info);

    void verifyFailed(int code, String msg);

    void verifyCancel();

    void loadSkuSuccess(String skuInfosJson);

    void loadSkuFailed(int code, String msg);

    void loadSubSuccess(String skuInfosJson);

    void loadSubFailed(int code, String msg);
}
