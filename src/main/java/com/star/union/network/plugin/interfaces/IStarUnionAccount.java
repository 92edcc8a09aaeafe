/*
 * Contract for an account plugin. It covers login, account verification, payment, sharing, loading
 * store items and Activity lifecycle hooks. Payment results come back through the OnPayListener
 * passed to pay, while loadAllSku and loadSubsDetail take plain id lists and return nothing.
 */
package com.star.union.network.plugin.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;

/**
 * 账号插件：核心把登录、支付等调用转给它
 */
public interface IStarUnionAccount {

    void login(String channel_param, int loginType);

    void loginNewAccount();

    void verifyAccount(String channel_param, int loginType);

    void showLoginDialog(Activity activity);

    void pay(String type, String productType, String goodsJson, String productName, String subscriptionVersion, OnPayListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void share(Activity activity, String shareType);

    void onResume();

    void init(Application application, Activity activity);

    boolean isBindChannel(int type);

    void loadAllSku(List<String> list);

    void loadSubsDetail(List<String> list);
}
