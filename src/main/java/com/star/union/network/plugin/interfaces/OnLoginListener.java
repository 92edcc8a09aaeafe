/*
 * Login outcome. StarUnionSDK calls only success and failure, giving the server's user id on
 * success and the caller's on failure.
 */
package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.AccountInfo;

public interface OnLoginListener {

    void onLoginSucceed(String channelUserId, AccountInfo accountInfo);

    void onLoginFailed(String channelUserId, int errorCode, String errorMsg);

    void onLoginCancel(String channelUserId);
}
