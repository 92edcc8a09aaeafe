/*
 * Runs Twitter OAuth through TwitterOauth and turns the resulting token into a bind, unbind,
 * login, verify or ThirdGPG flow. login(type) either reuses the stored token for ThirdGPG (type 5)
 * or starts OAuth. The callbacks capture the type argument of their own call, so unlike a stored
 * field, a later login call cannot change how an earlier result is routed. Server calls use
 * channel 6, and all outcomes go to the StarUnionSDK listener list under a lock on that list.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.text.TextUtils;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.star.union.starunion.Utils.TwitterOauth;

import java.util.List;

/**
 * Singleton bridge from the Twitter OAuth helper to the ElvaTor account flows. Twitter is
 * channel 6 in every server call.
 */
public class ThirdTwitter {

    private static ThirdTwitter instance;

    private Activity mActivity;
    /**
     * The only state carried between calls. It is set on each OAuth success and read when login is
     * called with type 5.
     */
    private String newToken;

    public synchronized static ThirdTwitter getInstance() {
        if (instance == null) {
            instance = new ThirdTwitter();
        }
        return instance;
    }

    /**
     * The activity is handed to the OAuth screen and used to clear stored entries after an unbind,
     * so init must run before login.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Uses the same flow codes as ThirdLine: 1 bind, 2 unbind, 3 login, 4 verify, 5 reuse token, 8
     * flow login.
     */
    public void login(int type) {
        // Skips OAuth and passes the last saved token to ThirdGPG as channel 6 under flow 8. The
        // token is null if no OAuth has succeeded yet.
        if (type == 5) {
            ThirdGPG.getInstance().setThirdParam(newToken, 6, "twitter");
            ThirdGPG.getInstance().login(8);
            return;
        }

        TwitterOauth.getInstance().startOauth(mActivity, new TwitterOauth.TwitterOAuthListener() {
            @Override
            public void onSuccess(String token) {
                Logger.d("Twitter授权成功\ntype:"+type);
                // Saved before dispatch, so a later type 5 call reuses this token whichever branch
                // runs.
                newToken = token;
                if (type == 1) {
                    // Reads the account id field of the current account directly, with channel 6
                    // and four empty email and access strings.
                    StarUnionSDK.getInstance().bindThird(StarUnionSDK.getInstance().getAccountInfo().account_id
                            , "", "", "", "", 6, newToken, new OnBindListener() {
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
                } else if (type == 3) {
                    reLogin(newToken, "", "", "", "");
                } else if (type == 4) {
                    reVerify(newToken, "", "", "", "");
                } else if (type == 2) {
                    AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
                    // Only the unbind branch checks for a current account. Without one, nothing is
                    // sent and no listener is notified.
                    if (accountInfo != null) {
                        StarUnionSDK.getInstance().unbindThird(accountInfo.getAccount_id()
                                , "", "", "", "", 6, newToken, new OnBindListener() {
                            @Override
                            public void onBindSuccess(AccountInfo info) {
                                // A reported unbound user id has its stored entry removed before
                                // listeners hear of success.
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
                } else if (type == 8) {
                    // For type 8, the fresh token goes to ThirdGPG exactly as in the type 5
                    // shortcut.
                    ThirdGPG.getInstance().setThirdParam(newToken, 6, "twitter");
                    ThirdGPG.getInstance().login(8);
                }
            }

            @Override
            public void onFail(Integer code, String msg) {
                // A code other than -99 is reported as 104 whatever its value, and only msg is
                // kept. For example, code 500 with type 1 becomes bindFailed(104, msg).
                Logger.d("Twitter授权失败-code："+code+"\nmsg:"+msg+"\ntype:"+type);
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {

                    // -99 表示用户取消授权
                    if (-99 == code) {
                        // Types 3 and 8 both map to cancelLogin, and any other type notifies
                        // nobody.
                        for (int i = 0; i < list.size(); i++) {
                            if (type == 1) {
                                list.get(i).cancelBind();
                            } else if (type == 3) {
                                list.get(i).cancelLogin();
                            } else if (type == 4) {
                                list.get(i).verifyCancel();
                            } else if (type == 2) {
                                list.get(i).cancelUnBind();
                            } else if (type == 8) {
                                list.get(i).cancelLogin();
                            }
                        }
                    } else {
                        for (int i = 0; i < list.size(); i++) {
                            if (type == 1) {
                                list.get(i).bindFailed(104, msg);
                            } else if (type == 3) {
                                list.get(i).loginFailed(104, "twitter", msg);
                            } else if (type == 4) {
                                list.get(i).verifyFailed(104, msg);
                            } else if (type == 2) {
                                list.get(i).unBindFailed(104, msg);
                            } else if (type == 8) {
                                list.get(i).loginFailed(104, "twitter", msg);
                            }
                        }
                    }
                }

            }


        });

    }

    /**
     * Parameters pass by position to loginByThird with channel 6 and the name "twitter". The
     * callers here fill all but the token with empty strings.
     */
    private void reLogin(String channel_token, String email, String pwd, String email_pwd, String access_id) {
        StarUnionSDK.getInstance().loginByThird(channel_token, email,
                pwd, email_pwd, access_id, 6, "twitter",new OnLoginListener() {
                    public void onLoginSucceed(String order, AccountInfo accountInfo) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).loginSuccess("twitter",accountInfo);
                            }
                        }
                    }

                    public void onLoginFailed(String msg,int code, String str) { //用户登录失败
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).loginFailed(code,"twitter",str);
                            }
                        }
                    }

                    // A cancel from the server login is not passed on, so listeners get no
                    // callback in that case.
                    @Override
                    public void onLoginCancel(String msg) {

                    }
                });
    }


    /**
     * Success reports "twitter" with the verified account. Failure forwards the server's code and
     * detail string and drops msg.
     */
    private void reVerify(String token, String email, String pwd, String email_pwd, String access_id){
        StarUnionSDK.getInstance().verifyAccount(token, email,
                pwd, email_pwd, access_id, 6, "twitter",new OnVerifyAccountListener() {
                    public void onLoginSucceed(String order, AccountInfo accountInfo) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).verifySuccess("twitter",accountInfo);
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
