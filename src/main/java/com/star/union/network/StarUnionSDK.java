/*
 * Runs account and payment calls against the platform server and delivers each result on the main
 * thread. A public call builds a JSON body with params. request then adds the manifest game id,
 * passes the body through RSAUtil.buildSign on a background pool, and turns the reply into a code,
 * message and data object. Guest login results go to every registered IStarUnionListener, while
 * the other calls answer through the listener passed in. The last signed-in account is cached in
 * accountInfo and sent as account_id by verifyAccount and buildOrder. init must run first, because
 * mContext backs both manifest reading and the stored device id.
 */
package com.star.union.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.entity.response.OrderInfo;
import com.star.union.network.entity.response.PidResponse;
import com.star.union.network.entity.response.VerifyResponse;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnQuerySkuListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.plugin.interfaces.OnVerifyListener;
import com.star.union.network.utils.Logger;
import com.star.union.network.utils.RSAUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 账号与支付核心：请求平台服务端（JSON 经 RSAUtil 签名），结果在主线程回调
 */
public class StarUnionSDK {

    /**
     * Platform success value of the reply's code field. Any other value, including an HTTP status
     * or NETWORK_ERROR, goes to failed.
     */
    public static final int SUCCESS_CODE = 20000;

    /** 网络或解析异常 */
    public static final int NETWORK_ERROR = 101;

    private static StarUnionSDK instance;

    /** 游戏注册的回调，增删与遍历都锁住这个列表 */
    private final List<IStarUnionListener> elvaTorListeners = new ArrayList<>();

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Cached pool: each request takes an idle worker or a new thread, so calls run concurrently
     * and may finish in any order.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so every Result callback runs on the UI thread whatever thread
     * made the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Gson gson = new Gson();

    /**
     * Application context stored by init, so no Activity is held for the SDK's lifetime. It stays
     * null until init runs.
     */
    private Context mContext;

    /** 最近一次登录成功的账号 */
    private AccountInfo accountInfo;

    public static synchronized StarUnionSDK getInstance() {
        if (instance == null) {
            instance = new StarUnionSDK();
        }
        return instance;
    }

    /**
     * 游戏启动时调用，平台地址与游戏id 从 AndroidManifest 读取
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the live list, not a copy, so listeners added here take part in the next fan-out.
     */
    public List<IStarUnionListener> getElvaTorListeners() {
        return elvaTorListeners;
    }

    /**
     * Null until a guest or third-party login succeeds. A bind or unbind reply for the same
     * account replaces it.
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Reads manifest meta-data on every call instead of caching it. A failed lookup or a missing
     * meta-data block gives game id 0 and an empty address, and each missing key falls back the
     * same way.
     */
    public SdkParams getSdkParams() {
        Bundle metaData = null;
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("读取配置失败：" + e.getMessage());
        }
        if (metaData == null) {
            return new SdkParams(0, "");
        }
        return new SdkParams(metaData.getInt("com.elvator.sdk.game_id", 0),
                metaData.getString("com.elvator.sdk.server_url", ""));
    }

    /**
     * 游客登录：false 沿用本设备的游客账号，true 新建一个
     */
    public void buildAccount(boolean isNew) {
        // deviceId runs on the caller's thread before the request is queued, so every guest login
        // on this install sends the same stored id.
        JSONObject params = params("device_id", deviceId(), "new_account", isNew);
        request("account/guest", params, new Result() {
            @Override
            public void success(JSONObject data) {
                // Stored before the fan-out, so listeners that call getAccountInfo see the new
                // account.
                accountInfo = gson.fromJson(data.toString(), AccountInfo.class);
                // The loop holds the list's lock, so additions or removals made under the same
                // lock cannot change the list mid-loop. Each listener gets the channel label
                // tourist.
                synchronized (elvaTorListeners) {
                    for (int i = 0; i < elvaTorListeners.size(); i++) {
                        elvaTorListeners.get(i).loginSuccess("tourist", accountInfo);
                    }
                }
            }

            @Override
            public void failed(int code, String msg) {
                // Every registered listener gets the failure, carrying either the server code or
                // NETWORK_ERROR.
                synchronized (elvaTorListeners) {
                    for (int i = 0; i < elvaTorListeners.size(); i++) {
                        elvaTorListeners.get(i).loginFailed(code, "tourist", msg);
                    }
                }
            }
        });
    }

    /**
     * 三方 token 登录，token 对应的三方账号第一次登录时平台为其建号
     */
    public void loginByThird(String token, String thirdUserId, String name, String email, String extra,
                             int channel, String channelName, OnLoginListener listener) {
        // params sends null arguments as empty strings, while channel stays a number.
        JSONObject params = params("token", token, "third_user_id", thirdUserId, "name", name,
                "email", email, "extra", extra, "channel", channel, "channel_name", channelName);
        request("account/third_login", params, new Result() {
            @Override
            public void success(JSONObject data) {
                // A third-party login replaces the cached account just as a guest login does, but
                // only this call's listener is told.
                accountInfo = gson.fromJson(data.toString(), AccountInfo.class);
                // On success the user id comes from the server's data. On failure the thirdUserId
                // passed in is echoed back.
                listener.onLoginSucceed(data.optString("third_user_id"), accountInfo);
            }

            @Override
            public void failed(int code, String msg) {
                listener.onLoginFailed(thirdUserId, code, msg);
            }
        });
    }

    /**
     * 校验当前账号：token 对应的三方账号须已绑定在当前账号上
     */
    public void verifyAccount(String token, String thirdUserId, String name, String email, String extra,
                              int channel, String channelName, OnVerifyAccountListener listener) {
        // Without a prior login, account_id is sent empty. The verified account goes to the
        // listener but is not cached.
        JSONObject params = params("account_id", accountInfo == null ? "" : accountInfo.getAccount_id(),
                "token", token, "third_user_id", thirdUserId, "name", name, "email", email, "extra", extra,
                "channel", channel, "channel_name", channelName);
        request("account/verify", params, new Result() {
            @Override
            public void success(JSONObject data) {
                listener.onLoginSucceed(data.optString("third_user_id"), gson.fromJson(data.toString(), AccountInfo.class));
            }

            @Override
            public void failed(int code, String msg) {
                listener.onLoginFailed(thirdUserId, code, msg);
            }
        });
    }

    /**
     * Same body and handling as unbindThird; only the server path differs.
     */
    public void bindThird(String accountId, String thirdUserId, String userName, String email, String accessToken,
                          int channel, String token, OnBindListener listener) {
        bind("account/bind", accountId, thirdUserId, userName, email, accessToken, channel, token, listener);
    }

    /**
     * 解绑成功时 AccountInfo.unbind_userid 为被解绑的三方用户id
     */
    public void unbindThird(String accountId, String thirdUserId, String userName, String email, String accessToken,
                            int channel, String token, OnBindListener listener) {
        bind("account/unbind", accountId, thirdUserId, userName, email, accessToken, channel, token, listener);
    }

    /**
     * Shared by bind and unbind. It sends the third-party identity and tokens for accountId and
     * hands the returned account to the listener.
     */
    private void bind(String path, String accountId, String thirdUserId, String userName, String email,
                      String accessToken, int channel, String token, OnBindListener listener) {
        JSONObject params = params("account_id", accountId, "third_user_id", thirdUserId, "name", userName,
                "email", email, "access_token", accessToken, "channel", channel, "token", token);
        request(path, params, new Result() {
            @Override
            public void success(JSONObject data) {
                AccountInfo info = gson.fromJson(data.toString(), AccountInfo.class);
                // The cache is replaced only when the reply is for the signed-in account. For
                // example, binding on account 42 while 42 is cached refreshes the cache, but a
                // reply for another account leaves it untouched.
                if (accountInfo != null && TextUtils.equals(accountInfo.getAccount_id(), info.getAccount_id())) {
                    accountInfo = info;
                }
                listener.onBindSuccess(info);
            }

            @Override
            public void failed(int code, String msg) {
                listener.onBindFailed(code, msg);
            }
        });
    }

    /**
     * 上报推送消息状态（4：已收到）
     */
    public void uploadMsgStatus(String messageId, int status) {
        // Both outcomes are only logged, so nothing reaches the game.
        request("push/status", params("message_id", messageId, "status", status), new Result() {
            @Override
            public void success(JSONObject data) {
                Logger.d("推送状态上报成功：" + messageId);
            }

            @Override
            public void failed(int code, String msg) {
                Logger.d("推送状态上报失败：" + code + " " + msg);
            }
        });
    }

    /**
     * 游戏商品id（逗号分隔）换商店商品id
     */
    public void loadSkuIds(String cpProductIds, OnQuerySkuListener listener) {
        // The id string is forwarded as given, and the reply is parsed into PidResponse with its
        // mapping list.
        request("pay/product_ids", params("cp_product_ids", cpProductIds), new Result() {
            @Override
            public void success(JSONObject data) {
                listener.result(gson.fromJson(data.toString(), PidResponse.class));
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    public void buildOrder(String cpOrderId, String serverId, String roleId, String cpProductId, int payType,
                           String payChannel, String priceStr, long priceAmountMicros, String priceCurrencyCode,
                           OnBuildOrderListener listener) {
        // account_id comes from the cached account and is empty if nobody has logged in.
        // priceAmountMicros is a long, so the amount is sent without rounding.
        JSONObject params = params("account_id", accountInfo == null ? "" : accountInfo.getAccount_id(),
                "cp_order_id", cpOrderId, "server_id", serverId, "role_id", roleId, "cp_product_id", cpProductId,
                "pay_type", payType, "pay_channel", payChannel, "price", priceStr,
                "price_amount_micros", priceAmountMicros, "price_currency_code", priceCurrencyCode);
        request("pay/order", params, new Result() {
            @Override
            public void success(JSONObject data) {
                listener.success(gson.fromJson(data.toString(), OrderInfo.class));
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    public void orderVerify(String cpOrderId, String sdkOrderId, String productId, String purchaseToken,
                            String originalJson, long priceAmountMicros, String priceCurrencyCode, String priceStr,
                            OnVerifyListener listener) {
        // Sends the store receipt fields with both the game order id and the SDK order id. No
        // account id is added.
        JSONObject params = params("cp_order_id", cpOrderId, "order_id", sdkOrderId, "product_id", productId,
                "purchase_token", purchaseToken, "original_json", originalJson,
                "price_amount_micros", priceAmountMicros, "price_currency_code", priceCurrencyCode, "price", priceStr);
        request("pay/verify", params, new Result() {
            @Override
            public void success(JSONObject data) {
                listener.result(gson.fromJson(data.toString(), VerifyResponse.class));
            }

            @Override
            public void failed(int code, String msg) {
                listener.failed(code, msg);
            }
        });
    }

    /**
     * Unlike the request callbacks, this fan-out runs synchronously on the calling thread while
     * holding the list's lock.
     */
    public void notifyLoadSkuFailed(int code, String msg) {
        synchronized (elvaTorListeners) {
            for (int i = 0; i < elvaTorListeners.size(); i++) {
                elvaTorListeners.get(i).loadSkuFailed(code, msg);
            }
        }
    }

    public void notifyLoadSubFailed(int code, String msg) {
        synchronized (elvaTorListeners) {
            for (int i = 0; i < elvaTorListeners.size(); i++) {
                elvaTorListeners.get(i).loadSubFailed(code, msg);
            }
        }
    }

    /**
     * Exactly one of the two methods runs per request, and it runs on the main thread.
     */
    private interface Result {
        void success(JSONObject data);

        void failed(int code, String msg);
    }

    /**
     * POST 到平台：body 加上 game_id 后签名；code 为 20000 时回调 data，否则回调 code 与 message
     */
    private void request(String path, JSONObject params, Result result) {
        // Everything below runs on a pool thread, which keeps the network and meta-data reads off
        // the caller's thread.
        pool.execute(() -> {
            int code;
            String msg;
            JSONObject data = null;
            try {
                SdkParams sdkParams = getSdkParams();
                // Mutates the caller's JSONObject. game_id is added before the body string is
                // built, so it is part of what RSAUtil.buildSign receives.
                params.put("game_id", sdkParams.getGameName());
                RequestBody body = RequestBody.create(RSAUtil.buildSign(params.toString()),
                        MediaType.get("application/json; charset=utf-8"));
                // The path is appended directly, so server_url must end with a slash: a base
                // ending in /api/ plus account/guest gives /api/account/guest.
                Request request = new Request.Builder().url(sdkParams.getServerUrl() + path).post(body).build();
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // A 2xx reply carries the platform's own code. If the code field is missing,
                    // getInt throws and the result becomes NETWORK_ERROR.
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        code = json.getInt("code");
                        msg = json.optString("message");
                        data = json.optJSONObject("data");
                    } else {
                        // A non-2xx reply reports the HTTP status as the code, for example 500
                        // with its reason phrase. A three-digit status cannot equal 20000, so
                        // these always reach failed.
                        code = response.code();
                        msg = response.message();
                    }
                }
            } catch (Exception e) {
                Logger.d("请求异常：" + path + " " + e);
                code = NETWORK_ERROR;
                msg = String.valueOf(e.getMessage());
            }
            final int finalCode = code;
            final String finalMsg = msg;
            // A reply without data is passed on as an empty object, so success handlers never get
            // null and Gson leaves every field at its default.
            final JSONObject finalData = data == null ? new JSONObject() : data;
            mainHandler.post(() -> {
                if (finalCode == SUCCESS_CODE) {
                    result.success(finalData);
                } else {
                    result.failed(finalCode, finalMsg);
                }
            });
        });
    }

    /**
     * Builds a JSONObject from alternating keys and values, so params("a", null, "b", 2) gives
     * {"a":"","b":2}. A null value becomes an empty string. An odd count or a non-String key
     * throws; the error is logged and the pairs already put are returned.
     */
    private static JSONObject params(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (Exception e) {
            Logger.d("参数异常：" + e.getMessage());
        }
        return json;
    }

    /**
     * 本设备的游客标识，首次使用时生成
     */
    private String deviceId() {
        // Kept in private preferences, so the id lasts until app data is cleared. apply writes it
        // in the background.
        SharedPreferences sp = mContext.getSharedPreferences("star_union_sdk", Context.MODE_PRIVATE);
        String deviceId = sp.getString("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }
}
