/*
 * Shared state and dispatch for third-party sign-in. The token, channel id and channel name saved
 * by setThirdParam decide what the platform's login, verify, bind or unbind request sends, and
 * outcomes go to each of the SDK's game listeners. The Play Games channel enters through login,
 * which signs in silently and stores the server auth code as the token. ThirdFB enters through
 * setThirdParam, process and signInFailed. Flow types are 1 bind, 2 unbind, 3 login, 4 verify, and
 * 8 login with the already stored parameters. Because the state lives in one singleton, the last
 * setThirdParam call wins.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;

import java.util.List;

/**
 * Google Play 游戏渠道（12 "gpg"），以及各渠道共用的流程融合登录（type 8）：
 * 用 setThirdParam 保存的 token 与渠道登录平台
 */
public class ThirdGPG {

    private static ThirdGPG instance;

    private Activity mActivity;

    /**
     * Overwritten by each setThirdParam call from either channel. flowLogin and process read it at
     * the moment they run.
     */
    private String token;

    private int channelId;

    private String channelName;

    public synchronized static ThirdGPG getInstance() {
        if (instance == null) {
            instance = new ThirdGPG();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Used by the Play Games sign-in client and by the SharedPreferences cleanup after an
        // unbind, so it must be set before those run.
        mActivity = activity;
    }

    public void setThirdParam(String token, int channelId, String channelName) {
        this.token = token;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /**
     * 8：流程融合登录；1 绑定、2 解绑、3 登录、4 校验：先静默登录 Play 游戏，服务端授权码作为 token
     */
    public void login(int type) {
        // Skips the Play Games sign-in and logs in with whatever setThirdParam last stored.
        if (type == 8) {
            flowLogin();
            return;
        }
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(StarUnionUtil.readMetaDataFromApplication(mActivity, "com.elvator.sdk.google_APP_ID"))
                .build();
        // Silent sign-in shows no UI. A player who is not signed in gets a failure status rather
        // than a prompt, and since only SIGN_IN_CANCELLED counts as a cancel, that status is
        // reported as error 104.
        GoogleSignIn.getClient(mActivity, gso).silentSignIn().addOnCompleteListener(mActivity, task -> {
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The server auth code becomes the token for channel 12, named "gpg", and process
                // sends it in the following request.
                setThirdParam(account.getServerAuthCode(), 12, "gpg");
                process(type, account.getId());
            } catch (ApiException e) {
                Logger.d("Play游戏登录失败：" + e.getStatusCode());
                signInFailed(type, e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "gpg", e.getMessage());
            }
        });
    }

    /**
     * 渠道登录失败或取消时，按流程类型通知游戏（失败码 104）
     */
    void signInFailed(int type, boolean cancel, String channel, String msg) {
        // Each type maps to its own cancel or failure callback. For example, type 4 with cancel
        // false calls verifyFailed(104, msg). Type 5 and any other value reach no callback.
        notifyListeners(listener -> {
            if (type == 1) {
                if (cancel) listener.cancelBind(); else listener.bindFailed(104, msg);
            } else if (type == 2) {
                if (cancel) listener.cancelUnBind(); else listener.unBindFailed(104, msg);
            } else if (type == 3 || type == 8) {
                // Type 8 counts as a login, so a failed flow login reports loginFailed along with
                // the channel name.
                if (cancel) listener.cancelLogin(); else listener.loginFailed(104, channel, msg);
            } else if (type == 4) {
                if (cancel) listener.verifyCancel(); else listener.verifyFailed(104, msg);
            }
        });
    }

    private void flowLogin() {
        // Empty strings fill the arguments this plug-in passes no value for. The token and channel
        // are the ones last stored.
        StarUnionSDK.getInstance().loginByThird(token, "", "", "", "", channelId, channelName, new OnLoginListener() {
            @Override
            public void onLoginSucceed(String channelUserId, AccountInfo accountInfo) {
                // channelName is read when the callback fires, so a setThirdParam call in between
                // changes the name reported.
                notifyListeners(listener -> listener.loginSuccess(channelName, accountInfo));
            }

            @Override
            public void onLoginFailed(String channelUserId, int errorCode, String errorMsg) {
                notifyListeners(listener -> listener.loginFailed(errorCode, channelName, errorMsg));
            }

            @Override
            public void onLoginCancel(String channelUserId) {
                notifyListeners(IStarUnionListener::cancelLogin);
            }
        });
    }

    /**
     * 渠道登录成功后，用 setThirdParam 保存的 token 与渠道走流程 type
     */
    void process(int type, String thirdUserId) {
        // Read up front because bind and unbind need the current account id. When no account is
        // logged in, they do nothing and call no listener.
        AccountInfo current = StarUnionSDK.getInstance().getAccountInfo();
        if (type == 3 || type == 8) {
            flowLogin();
        } else if (type == 4) {
            // Unlike flowLogin, verification also sends the third-party user id.
            StarUnionSDK.getInstance().verifyAccount(token, thirdUserId, "", "", "", channelId, channelName, new OnVerifyAccountListener() {
                @Override
                public void onLoginSucceed(String channelUserId, AccountInfo accountInfo) {
                    notifyListeners(listener -> listener.verifySuccess(channelName, accountInfo));
                }

                @Override
                public void onLoginFailed(String channelUserId, int errorCode, String errorMsg) {
                    notifyListeners(listener -> listener.verifyFailed(errorCode, errorMsg));
                }

                @Override
                public void onLoginCancel(String channelUserId) {
                    notifyListeners(IStarUnionListener::verifyCancel);
                }
            });
        } else if ((type == 1 || type == 2) && current != null) {
            OnBindListener bindListener = new OnBindListener() {
                @Override
                public void onBindSuccess(AccountInfo info) {
                    // On unbind, the SharedPreferences entry keyed by the unbound user id is
                    // removed. An empty id skips this step.
                    if (type == 2 && !TextUtils.isEmpty(info.getUnbind_userid())) {
                        StarUnionUtil.removeToSharedPreferences(mActivity, info.getUnbind_userid());
                    }
                    notifyListeners(listener -> {
                        if (type == 1) listener.bindSuccess(info); else listener.unBindSuccess(info);
                    });
                }

                @Override
                public void onBindFailed(int code, String msg) {
                    notifyListeners(listener -> {
                        if (type == 1) listener.bindFailed(code, msg); else listener.unBindFailed(code, msg);
                    });
                }
            };
            // Bind and unbind share one listener; type decides both the request sent and which
            // callbacks it reports to.
            if (type == 1) {
                StarUnionSDK.getInstance().bindThird(current.getAccount_id(), thirdUserId, "", "", "", channelId, token, bindListener);
            } else {
                StarUnionSDK.getInstance().unbindThird(current.getAccount_id(), thirdUserId, "", "", "", channelId, token, bindListener);
            }
        }
    }

    /**
     * Lets each caller pass a lambda or a method reference such as
     * IStarUnionListener::cancelLogin.
     */
    private interface ListenerCall {
        void call(IStarUnionListener listener);
    }

    private void notifyListeners(ListenerCall call) {
        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
        // Listeners run while this thread holds the list's monitor. Other code synchronizing on
        // the same list waits until every listener has been called.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                call.call(list.get(i));
            }
        }
    }
}
