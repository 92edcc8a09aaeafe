/*
 * Drives LINE sign-in and routes its outcome into a bind, unbind, login, verify or ThirdGPG flow.
 * login(type) stores the flow type, then either hands the saved token straight to ThirdGPG or
 * starts the LINE login activity. The host must pass the activity result to onActivityResult,
 * which saves the token and user id and dispatches on the stored type. Every outcome reaches
 * callers only through the StarUnionSDK listener list, and each notification runs under a lock on
 * that list. Type, activity and token live in the one shared instance, so init must run first, and
 * a second login call before a result arrives changes how that result is dispatched.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Singleton bridge between the LINE login SDK and the ElvaTor account flows, and the listener
 * code for them. One instance holds the activity, the current flow type and the last LINE token.
 */
public class ThirdLine {

    /**
     * Created lazily, and getInstance is synchronized so that concurrent first calls cannot build
     * two instances.
     */
    private static ThirdLine instance;

    /**
     * Written by login and read later by onActivityResult and callback. Values other than 1, 2, 3,
     * 4 and 8 trigger no dispatch on success and no listener call on cancel or error.
     */
    private int type;//1：绑定，2：解绑，3：登录，4：校验，5：使用已有token流程登录，8：流程登录

    /**
     * onActivityResult does not test requestCode itself, so the host should forward only results
     * that carry this code.
     */
    public static final int REQUEST_CODE = 5000;

    private Activity mActivity;
    /**
     * Last LINE access token, kept between calls so that a later login(5) can reuse it without
     * opening LINE again.
     */
    private String newToken;
    /**
     * LINE user id from the last successful sign-in, recorded as bind info for flow 1.
     */
    private String enterUserId;



    public synchronized static ThirdLine getInstance() {
        if (instance == null) {
            instance = new ThirdLine();
        }
        return instance;
    }

    /**
     * Only logs when the LINE SDK class is absent. The other entry points repeat that check and
     * return early, so nothing fails here.
     */
    public void init(Activity activity) {
        mActivity = activity;

        if(!StarUnionUtil.isPresent("com.linecorp.linesdk.auth.LineLoginResult")){
            Log.e("StarUnionSDK","没有找到Line相关的依赖，功能不可用！！");
        }
    }

    public void login(int type) {
        try {
            // Stored before the dependency check, so even an early return leaves the new type in
            // place for any result still pending.
            this.type = type;


            if(!StarUnionUtil.isPresent("com.linecorp.linesdk.auth.LineLoginResult")){
                Log.e("StarUnionSDK","没有找到Line相关的依赖，功能不可用！！");
                return;
            }

            // Type 5 skips the LINE screen and passes the stored token to ThirdGPG as channel 5
            // under flow 8. If no sign-in has succeeded yet, the token is still null at this
            // point.
            if (type == 5) {
                ThirdGPG.getInstance().setThirdParam(newToken, 5, "line");
                ThirdGPG.getInstance().login(8);
                return;
            }

            // The channel id comes from application meta-data. When it is missing or empty the
            // method returns, and no listener is notified.
            String channelId = StarUnionUtil.readMetaDataFromApplication(mActivity,"com.elvator.sdk.line_channel_id");
            if(TextUtils.isEmpty(channelId)){
                Logger.d("Line渠道参数缺失，功能不可用！！！");
                return;
            }

            // Requests the profile and openid scopes, which makes the id token available later,
            // and a 16-character random nonce.
            Intent loginIntent = LineLoginApi.getLoginIntent(
                    mActivity.getApplicationContext(),
                    channelId,
                    new LineAuthenticationParams.Builder()
                            .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT))
                            .nonce(StarUnionUtil.random(16))
                            .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                            .build());
            mActivity.startActivityForResult(loginIntent, REQUEST_CODE);
        } catch (Exception error) {
            // Any exception is only logged, so the caller receives no listener callback for a
            // failed start.
            Logger.d(error.toString());
        }
    }

    /**
     * Handles the LINE login result for every flow started by login. SUCCESS dispatches on type,
     * CANCEL maps type to a cancel callback, and the four error codes go to callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(!StarUnionUtil.isPresent("com.linecorp.linesdk.auth.LineLoginResult")){
            Log.e("StarUnionSDK","没有找到Line相关的依赖，功能不可用！！");
            return;
        }

        // Runs after the same dependency check as login, because without the LINE SDK these
        // classes cannot be loaded.
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        Logger.d("ThirdLine---onActivityResult-code:" + result.getResponseCode());

        switch (result.getResponseCode()) {

            case SUCCESS: {
            /*
             * Request Access Token API call succeeded.
             * You can get the access token from the returned LineLoginResult object.
             */

                newToken = result.getLineCredential().getAccessToken().getTokenString();

                // The token and user id overwrite the previous values before dispatch, so a later
                // login(5) uses this sign-in.
                enterUserId =  result.getLineProfile().getUserId();

                switch (type) {
                    case 1://绑定
                        // Bind info is recorded before the account check, so it is set even when
                        // no server bind follows.
                        ThirdData.getInstance().setBindInfo(enterUserId, "line", "");
                        AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
                        // With no current account there is no server call and no listener is
                        // notified.
                        if (accountInfo != null) {
                            // Channel 5 identifies LINE in server bind calls. The four empty
                            // strings fill the email and access fields, which LINE does not use.
                            StarUnionSDK.getInstance().bindThird(accountInfo.getAccount_id()
                                    , "", "", "", "", 5, newToken, new OnBindListener() {
                                @Override
                                public void onBindSuccess(AccountInfo info) {
                                    List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (list) {
                                        for (int i = 0; i < list.size(); i++) {
                                            list.get(i).bindSuccess(info);
                                        }
                                    }
                                }

                                @Override
                                public void onBindFailed(int code, String msg) {
                                    List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (list) {
                                        for (int i = 0; i < list.size(); i++) {
                                            list.get(i).bindFailed(code,msg);
                                        }
                                    }
                                }
                            });
                        }
                        break;

                    case 2://解绑
                        AccountInfo accountInfo2 = StarUnionSDK.getInstance().getAccountInfo();
                        if (accountInfo2 != null) {
                            StarUnionSDK.getInstance().unbindThird(accountInfo2.getAccount_id()
                                    , "", "", "", "", 5, newToken, new OnBindListener() {
                                @Override
                                public void onBindSuccess(AccountInfo info) {
                                    // When the server reports the unbound user id, that id's
                                    // stored entry is removed from SharedPreferences before
                                    // listeners are told.
                                    if(!TextUtils.isEmpty(info.getUnbind_userid())){
                                        StarUnionUtil.removeToSharedPreferences(mActivity,info.getUnbind_userid());
                                    }
                                    List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (list) {
                                        for (int i = 0; i < list.size(); i++) {
                                            list.get(i).unBindSuccess(info);
                                        }
                                    }

                                }

                                @Override
                                public void onBindFailed(int code, String msg) {
                                    List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (list) {
                                        for (int i = 0; i < list.size(); i++) {
                                            list.get(i).unBindFailed(code,msg);
                                        }
                                    }
                                }
                            });
                        }
                        break;

                    case 3://登录
                        reLogin(newToken, "", "", "", "");
                        break;

                    case 4://校验
                        reVerify(newToken, "", "", "", "");
                        break;

                    case 8://流程融合登录
                        // Same hand-off as login(5), but it uses the token obtained just now.
                        ThirdGPG.getInstance().setThirdParam(newToken, 5, "line");
                        ThirdGPG.getInstance().login(8);
                        break;
                }

                // The id token is only available with the openid scope.
                LineIdToken idToken = result.getLineIdToken();
                // The id token is only logged and is not passed to any flow.
                if (idToken != null) {
                    Logger.d("获取到line的id_token");
                }

                Logger.d("获取到line到授权token");

                break;
            }

            case CANCEL: {
                Logger.d("ERRORLINE Login Canceled by user.");
                // Types 3 and 8 both map to cancelLogin, and a type outside the five handled ones
                // notifies no listener.
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        if (type == 1) {
                            list.get(i).cancelBind();
                        } else if (type == 3) {
                            list.get(i).cancelLogin();
                        } else if (type == 2) {
                            list.get(i).cancelUnBind();
                        } else if (type == 8) {
                            list.get(i).cancelLogin();
                        } else if (type == 4) {
                            list.get(i).verifyCancel();
                        }
                    }
                }
                break;
            }

            // These four codes share one failure path. Any other response code falls to default,
            // and no listener hears of it.
            case NETWORK_ERROR:
            case SERVER_ERROR:
            case AUTHENTICATION_AGENT_ERROR:
            case INTERNAL_ERROR:
                callback(result);
                break;

            default:
                break;
        }
    }

    /**
     * Sends error code 104 with the LINE error data text to every listener. The listener method
     * depends on type; for example, type 2 calls unBindFailed(104, text), and types 3 and 8 both
     * call loginFailed with "line".
     */
    private void callback(LineLoginResult result){
        if(result == null){
            return;
        }

        Logger.d("ERROR" + result.getErrorData().toString());
        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                if (type == 1) {
                    list.get(i).bindFailed(104, result.getErrorData().toString());
                } else if (type == 3) {
                    list.get(i).loginFailed(104, "line", result.getErrorData().toString());
                }  else if (type == 2) {
                    list.get(i).unBindFailed(104, result.getErrorData().toString());
                } else if (type == 8) {
                    list.get(i).loginFailed(104, "line", result.getErrorData().toString());
                } else if (type == 4) {
                    list.get(i).verifyFailed(104, result.getErrorData().toString());
                }
            }
        }
    }

    /**
     * Logs in to ElvaTor with the LINE token as channel 5 "line". A cancel from the server login
     * is not passed on to listeners.
     */
    private void reLogin(String channel_token, String email, String email_pwd,
                         String access_id, String access_pwd) {
        // Arguments are passed through in order with channel 5. The callers here pass empty
        // strings for everything except the token.
        StarUnionSDK.getInstance().loginByThird(channel_token, email,
                email_pwd, access_id, access_pwd, 5, "line",new OnLoginListener() {
                    public void onLoginSucceed(String order, AccountInfo accountInfo) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).loginSuccess("line", accountInfo);
                            }
                        }
                    }

                    // The server's code and detail string are forwarded; msg is dropped.
                    public void onLoginFailed(String msg,int code, String str) { //用户登录失败
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).loginFailed(code,"line",str);
                            }
                        }
                    }

                    @Override
                    public void onLoginCancel(String msg) {

                    }
                });
    }


    /**
     * Parameter names differ from reLogin, but the values go to verifyAccount in the same
     * positions. Success reports "line" with the verified account.
     */
    private void reVerify(String token, String email, String pwd, String email_pwd, String access_id){
        StarUnionSDK.getInstance().verifyAccount(token, email,
                pwd, email_pwd, access_id, 5, "line",new OnVerifyAccountListener() {
                    public void onLoginSucceed(String order, AccountInfo accountInfo) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).verifySuccess("line",accountInfo);
                            }
                        }
                    }

                    public void onLoginFailed(String msg,int code, String str) { //用户校验失败
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).verifyFailed(code,str);
                            }
                        }
                    }

                    @Override
                    public void onLoginCancel(String msg) {

                    }
                });
    }
}
