/*
 * Drives Facebook login for the flows that ThirdGPG handles, and also shares links and logs
 * purchase events. init stores the activity and registers one login callback. login records the
 * flow type and starts the Facebook login, whose result reaches that callback once the host
 * forwards onActivityResult. On success the token is kept, the bind info is recorded, and
 * ThirdGPG.setThirdParam then ThirdGPG.process run the flow. A cancel or error goes to
 * ThirdGPG.signInFailed. login and purchase use the activity saved by init, so init must run
 * first.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.star.union.network.utils.Logger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

/**
 * Facebook 渠道：登录后的绑定、解绑、登录、校验与 ThirdGPG 的流程相同；分享；购买打点
 */
public class ThirdFB {

    /** facebook 的渠道号 */
    public static final int CHANNEL = 3;

    private static ThirdFB instance;

    private Activity mActivity;

    private CallbackManager callbackManager;

    /** 最近一次登录的 token，type 5 复用 */
    private String newToken;

    private int type;

    public synchronized static ThirdFB getInstance() {
        if (instance == null) {
            instance = new ThirdFB();
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                newToken = accessToken.getToken();
                ThirdData.getInstance().setBindInfo(accessToken.getUserId(), "facebook", "");
                ThirdGPG.getInstance().setThirdParam(newToken, CHANNEL, "facebook");
                // type is read when the result arrives, so it holds whatever the latest login call
                // stored.
                ThirdGPG.getInstance().process(type, accessToken.getUserId());
            }

            @Override
            public void onCancel() {
                ThirdGPG.getInstance().signInFailed(type, true, "facebook", "user cancel");
            }

            @Override
            public void onError(FacebookException error) {
                ThirdGPG.getInstance().signInFailed(type, false, "facebook", error.getMessage());
            }
        });
    }

    public void login(int type) {
        this.type = type;
        // Type 5 shows no Facebook UI. It reuses the token from the last successful login in this
        // process, which is null if there was none, and goes straight to ThirdGPG's flow login.
        if (type == 5) {
            ThirdGPG.getInstance().setThirdParam(newToken, CHANNEL, "facebook");
            ThirdGPG.getInstance().login(8);
            return;
        }
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            // Without this forwarding the login callback never fires. Before init, results are
            // ignored.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 用 Facebook 分享对话框分享游戏的商店页；shareType 为对话框方式（automatic、native、web、feed）
     */
    public void share(Activity activity, String shareType) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))
                .build();
        // Stays the mode when shareType matches no mode name, including when shareType is null.
        ShareDialog.Mode mode = ShareDialog.Mode.AUTOMATIC;
        for (ShareDialog.Mode value : ShareDialog.Mode.values()) {
            // Case-insensitive match on the enum name, so "web" selects WEB.
            if (value.name().equalsIgnoreCase(shareType)) {
                mode = value;
            }
        }
        Logger.d("facebook分享：" + mode);
        new ShareDialog(activity).show(content, mode);
    }

    public void setAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    /**
     * 验单成功的购买打点
     */
    public void purchase(String currency, String productId, double amount, String contentType, String transDate) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString("trans_date", transDate);
        // Currency.getInstance throws for a code that is not an ISO 4217 currency.
        // BigDecimal.valueOf goes through Double.toString, so 0.99 stays 0.99 rather than its
        // binary expansion.
        AppEventsLogger.newLogger(mActivity).logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), params);
    }
}
