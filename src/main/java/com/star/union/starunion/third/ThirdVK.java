/*
 * Runs VK sign-in for the SDK and routes the result by the integer mode that login stores in type.
 * Mode 1 binds, 2 unbinds, 3 logs in and 4 verifies, each through a StarUnionSDK server call; mode
 * 8 passes the VK token to ThirdGPG, and mode 5 calls ThirdGPG with the stored token without
 * opening VK. init must set the host activity before login is called. The host activity's
 * onActivityResult must be forwarded here so the VK SDK can deliver the token. Every outcome is
 * broadcast to each IStarUnionListener while holding the shared list's lock.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.utils.VKUtils;

import java.util.Arrays;
import java.util.List;

public class ThirdVK {
    /**
     * Singleton created lazily; getInstance is synchronized, so concurrent first calls still
     * create only one object.
     */
    private static ThirdVK instance;
    /**
     * Used by VK.login, the fingerprint lookup and the SharedPreferences removal after unbinding;
     * it stays null until init is called.
     */
    public Activity activity;
    /**
     * VK access token from the most recent successful VK login. Mode 5 reuses it without a fresh
     * login, and every server call receives it as its token argument.
     */
    private String newToken;
    /**
     * Cleared after a successful third-party login and set to the VK user id after a successful
     * verify.
     */
    private String enterUserId;
    /**
     * Mode from the latest login call. The VK callbacks read it later, so a second login before
     * the result arrives changes how that result is routed.
     */
    private int type;

    public static synchronized ThirdVK getInstance() {
        if (instance == null) {
            instance = new ThirdVK();
        }
        return instance;
    }


    public void init(Activity activity) {
        this.activity = activity;
    }

    public void login(int type) {
        this.type = type;
        // When the VK SDK class is absent, the method logs an error and returns without calling
        // any listener, so callers never hear back.
        if (!StarUnionUtil.isPresent("com.vk.api.sdk.VK")) {
            Log.e("StarUnionSDK", "严重警告：没有找到vk相关的依赖，相关服务不可用！！！！");
            return;
        }
        // Mode 5 skips the VK screen and relies on newToken from an earlier login.
        if (type == 5) {
            ThirdGPG.getInstance().setThirdParam(newToken, 11, "vk");
            ThirdGPG.getInstance().login(8);
        } else {
            // Asks VK for the email and offline scopes. The result comes back later through
            // onActivityResult, not through a return value.
            VK.login(activity, Arrays.asList(VKScope.EMAIL, VKScope.OFFLINE));
            // Logs the app's signing certificate fingerprint as reported by VKUtils for this
            // package.
            Logger.d("指纹证书：" + Arrays.toString(VKUtils.getCertificateFingerprint(activity, activity.getPackageName())));
        }
    }

    /**
     * The host activity's onActivityResult must call this for the VK login started in login to
     * complete.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (!StarUnionUtil.isPresent("com.vk.api.sdk.VK")) {
                Log.e("StarUnionSDK", "严重警告：没有找到vk相关的依赖，相关服务不可用！！！！");
                return;
            }
            VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
                @Override
                public void onLogin(VKAccessToken vkAccessToken) {
                    // The token is stored first because every branch of businessProcess reads
                    // newToken rather than a parameter.
                    newToken = vkAccessToken.getAccessToken();
                    // The numeric VK user id becomes a string by concatenation, for example 12345
                    // becomes "12345". The name and the last argument are passed as empty strings.
                    businessProcess(vkAccessToken.getUserId() + "", "", vkAccessToken.getEmail(), "");
                }

                @Override
                public void onLoginFailed(int errorCode) {
                    List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                    synchronized (list) {
                        // Error code 1 is reported as a cancel, and any other code as a failure
                        // with code 104. Modes 3 and 8 both reach the login callbacks, while mode
                        // 5 and unlisted modes notify no one.
                        if (1 == errorCode) {
                            for (int j = 0; j < list.size(); j++) {
                                if (type == 1) {
                                    list.get(j).cancelBind();
                                } else if (type == 3) {
                                    list.get(j).cancelLogin();
                                } else if (type == 2) {
                                    list.get(j).cancelUnBind();
                                } else if (type == 8) {
                                    list.get(j).cancelLogin();
                                } else if (type == 4) {
                                    list.get(j).verifyCancel();
                                }
                            }
                        } else {
                            for (int j = 0; j < list.size(); j++) {
                                if (type == 1) {
                                    list.get(j).bindFailed(104, "user cancel");
                                } else if (type == 3) {
                                    list.get(j).loginFailed(104, "vk", "user cancel");
                                } else if (type == 2) {
                                    list.get(j).unBindFailed(104, "user cancel");
                                } else if (type == 8) {
                                    list.get(j).loginFailed(104, "vk", "user cancel");
                                } else if (type == 4) {
                                    list.get(j).verifyFailed(104, "user cancel");
                                }
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            // Any Throwable, including one thrown by a listener, is printed and swallowed, so the
            // caller sees no error.
            e.printStackTrace();
        }
    }

    /**
     * Logs in to the server with the VK identity under channel 11 and the name "vk". A cancel from
     * the server is ignored.
     */
    private void reLogin(String token, String userId, String name, String email, String extra) {
        StarUnionSDK.getInstance().loginByThird(token, userId, name, email, extra, 11, "vk", new OnLoginListener() {
            @Override
            public void onLoginSucceed(String channelUserId, AccountInfo accountInfo) {
                enterUserId = "";
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).loginSuccess("vk", accountInfo);
                    }
                }
            }

            @Override
            public void onLoginFailed(String channelUserId, int errorCode, String errorMsg) {
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {
                    for (int j = 0; j < list.size(); j++) {
                        list.get(j).loginFailed(errorCode, "vk", errorMsg);
                    }
                }
            }

            @Override
            public void onLoginCancel(String channelUserId) {
            }
        });
    }

    /**
     * Verifies the VK identity against the server under channel 11. Success and failure fan out to
     * the listeners, and a cancel is ignored.
     */
    private void reVerify(String token, String userId, String name, String email, String extra) {
        StarUnionSDK.getInstance().verifyAccount(token, userId, name, email, extra, 11, "vk", new OnVerifyAccountListener() {

            @Override
            public void onLoginSucceed(String userid, AccountInfo accountInfo) {
                // userId here is this method's parameter, the VK user id, not the callback's
                // userid argument.
                enterUserId = userId;
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).verifySuccess("vk", accountInfo);
                    }
                }
            }

            @Override
            public void onLoginFailed(String userid, int errorcode, String msg) {
                List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (list) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).verifyFailed(errorcode, msg);
                    }
                }
            }

            @Override
            public void onLoginCancel(String channelUserId) {

            }
        });
    }

    /**
     * accessToken receives the last argument from the VK callback, which is empty. The VK token
     * itself is read from newToken.
     */
    private void businessProcess(String thirdUserId, String userName, String email, String accessToken) {

        if (type == 1) {
            // The bind info is recorded before the server call and is kept whatever the bind
            // outcome is.
            ThirdData.getInstance().setBindInfo(thirdUserId, "vk", email);
            AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
            // With no current account, bind (and unbind below) does nothing and notifies no
            // listener.
            if (accountInfo != null) {
                StarUnionSDK.getInstance().bindThird(accountInfo.getAccount_id(), thirdUserId, userName, email, accessToken, 11, newToken, new OnBindListener() {
                    @Override
                    public void onBindSuccess(AccountInfo accountInfo) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).bindSuccess(accountInfo);
                            }
                        }
                    }

                    @Override
                    public void onBindFailed(int errorCode, String message) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).bindFailed(errorCode, message);
                            }
                        }
                    }
                });
            }
        } else if (type == 3) {
            reLogin(newToken, thirdUserId, userName, email, accessToken);

        } else if (type == 8) {
            // Same handoff as mode 5, but it runs after a fresh VK login has refreshed newToken.
            ThirdGPG.getInstance().setThirdParam(newToken, 11, "vk");
            ThirdGPG.getInstance().login(8);
        } else if (type == 4) {
            reVerify(newToken, thirdUserId, userName, email, accessToken);
        } else if (type == 2) {
            AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
            if (accountInfo != null) {
                StarUnionSDK.getInstance().unbindThird(accountInfo.getAccount_id(), thirdUserId, userName, email, accessToken, 11, newToken, new OnBindListener() {
                    @Override
                    public void onBindSuccess(AccountInfo accountInfo) {
                        // When the server reports the unbound user id, that id's stored preference
                        // entry is removed before the listeners are told.
                        if (!TextUtils.isEmpty(accountInfo.getUnbind_userid())) {
                            StarUnionUtil.removeToSharedPreferences(activity, accountInfo.getUnbind_userid());
                        }
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).unBindSuccess(accountInfo);
                            }
                        }
                    }

                    @Override
                    public void onBindFailed(int errorCode, String message) {
                        List<IStarUnionListener> list = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).unBindFailed(errorCode, message);
                            }
                        }
                    }
                });
            }
        }
    }


}
