/*
 * Connects a game SDK to Google sign-in and Google Play Billing through one lazily created
 * singleton. Sign-in flows (bind, unbind, login, account verification and an engine login path)
 * start in login, which signs out and opens the account picker; the host activity must forward the
 * result to onActivityResult, which sends the ID token to StarUnionSDK server calls and passes the
 * outcome to every registered IStarUnionListener. Purchases start in tryPay, which maps a game
 * product id to a store product id, connects the BillingClient, queries product details, has the
 * server build an order and opens the billing flow. Finished purchases reach handlePurchase, which
 * reports completion, consumes and acknowledges the purchase, and sends it to the server for
 * verification. init must run first, because it creates both clients and records which billing API
 * the store supports; most fields hold the context of the latest payment.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.star.union.network.ErrorCode;
import com.star.union.network.StarUnionEvent;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.entity.response.OrderInfo;
import com.star.union.network.entity.response.PidResponse;
import com.star.union.network.entity.response.Product;
import com.star.union.network.entity.response.SkuInfos;
import com.star.union.network.entity.response.StarSkuDetail;
import com.star.union.network.entity.response.VerifyResponse;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnBuildOrderListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.network.plugin.interfaces.OnQuerySkuListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.plugin.interfaces.OnVerifyListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in state and billing state live in instance fields of this one object, so all callers share
 * a single set of pending-payment fields. A second tryPay before the first purchase finishes
 * overwrites the order context that the first purchase's asynchronous callbacks will read.
 */
public class ThirdGoogle {
    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static ThirdGoogle instance;

    /**
     * Request code passed to startActivityForResult in signOut. onActivityResult handles only
     * results that carry this same code and ignores any other request the host activity forwards.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     * Later calls return the stored object without allocating.
     */
    public static synchronized ThirdGoogle getInstance() {
        if (instance == null) {
            instance = new ThirdGoogle();
        }
        return instance;
    }

    /**
     * Built in init only after the Play services check and the client id meta-data check both
     * pass. signOut uses it directly, so every picker-based login path needs init to have reached
     * this point.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * A single background thread on which the sign-out completion listener runs. The sign-in
     * intent is started from that thread once sign-out finishes, whatever the outcome.
     */
    private final Executor signOutExecutor = Executors.newSingleThreadExecutor();

    /**
     * Activity passed to init. It is used to launch the sign-in and billing screens, to open the
     * subscription page, and to read or write SharedPreferences.
     */
    private Activity mActivity;

    /**
     * Replaced on every tryPay. Purchase updates, order building, product lookup and verification
     * callbacks all report to whichever listener was set most recently, and each use checks it for
     * null first.
     */
    private OnPayListener payListener;

    /**
     * Set to the Google user id when account verification succeeds and cleared to empty when login
     * succeeds; nothing in this class reads it.
     */
    private String enterUserId;

    /**
     * ID token from the most recent successful sign-in. It is sent to the server when unbinding,
     * saved to SharedPreferences under the user id when login or verification succeeds, and handed
     * to ThirdGPG for login types 5 and 8.
     */
    private String newToken;

    /**
     * Created once in init with purchaseUpdateListener attached. It stays null if init returned
     * early, which is why most billing paths check it before use.
     */
    private BillingClient billingClient;

    /**
     * Platform order id from the last order that buildStarOrder received. handlePurchase falls
     * back to it when a purchase carries no profile id of its own, which ties that purchase to the
     * latest order built in this process.
     */
    private String plat_order_id;

    /**
     * Store product id chosen for the pending payment. The shared setup listener starts purchase
     * only while this id is non-empty. purchase clears it before querying, so a later automatic
     * reconnect does not start the same purchase a second time.
     */
    private String mProductId;

    /**
     * Product mappings (game id, store id, sale type) last loaded by loadAllSku. tryPay searches
     * this list first, and the in-app detail builders use it to map store ids back to game ids.
     */
    private List<Product> products = new ArrayList<>();

    /**
     * True when the matched product's sale type is 2. It selects SUBS rather than INAPP queries,
     * the offer token in the billing flow, and pay type 26 in buildStarOrder. tryPay resets it to
     * false, and the matching code only ever sets it to true.
     */
    private boolean isSub = false;

    /**
     * Game-side product id of the pending payment. buildStarOrder sends it to the server, and
     * handlePurchase reports it before verification.
     */
    private String cp_productId;

    /**
     * Starts false and becomes true in init's connection callback when the PRODUCT_DETAILS feature
     * is supported. True selects the ProductDetails API and false the older SkuDetails API, in
     * every query, in the billing flow and when reading a purchase's product id. Calls made before
     * that callback arrives use the older API.
     */
    private boolean support_product_type = false;

    /**
     * Subscription mappings loaded by loadSubsDetail. tryPay checks this list after products, and
     * the two subscription detail builders use it to map store ids back to game ids.
     */
    private List<Product> sus_products = new ArrayList<>();

    /**
     * 订阅管理地址
     */
    public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
            "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";
    /**
     * openSubsCenter uses this page when the requested id is not found. The deep-link template
     * above takes the product id and then the package name, in that order.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_URL =
            "https://play.google.com/store/account/subscriptions";
    /**
     * Receives the outcome of every launchBillingFlow on the client built in init. On an OK
     * result, each purchase in PURCHASED state goes to handlePurchase. Pending purchases in the
     * list are skipped here; queryPurchase or querySusOrder can pick them up once they reach
     * PURCHASED.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Turns automatic app-event logging back on after tryPay switched it off. It runs
            // before the result is checked, so logging is restored on success, cancellation and
            // failure alike.
            ThirdFB.getInstance().setAutoLogAppEventsEnabled(true);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Each purchase in the list is checked on its own, so one flow result that carries
                // several purchases calls handlePurchase several times.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(list.get(i));
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                // A timeout gets the same payFailed call as the final else branch, with the
                // library's response code and debug message.
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Cancellation is reported through payCancel with no code, which lets the game
                // tell it apart from failures.
                if (payListener != null) {
                    payListener.payCancel();
                }
            } else {
                //失败
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        }
    };

    /**
     * Game order id, server id and role id of the pending payment, stored by tryPay. They are read
     * later inside asynchronous callbacks, so they hold whatever the latest tryPay set at the time
     * those callbacks run.
     */
    private String cpOrderId;
    private String serverId;
    private String roleId;

    /**
     * In-app product details from the last buildSkuDetails or buildProductDetails, in the order of
     * products. loadRecommendSKU looks only at the first entry, to avoid a store query.
     */
    private List<StarSkuDetail> starSkuDetails = new ArrayList<>();


    /**
     * Shared setup listener used by tryPay and loadProductId. When setup succeeds it calls
     * purchase with mProductId. When the service disconnects it reconnects using itself, so setup
     * runs again; because purchase has already cleared mProductId, the retry does not start a
     * second purchase.
     */
    private BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Logger.d("将要购买的google商品id：" + mProductId);
                // An empty id makes a successful setup do nothing. This happens when tryPay found
                // no match or when purchase has already run.
                if (!TextUtils.isEmpty(mProductId)) {
                    purchase(mProductId);
                }
            } else {
                // A setup failure goes to the pending payment's listener, with the library's code
                // and message.
                if (payListener != null) {
                    payListener.payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            if (billingClient != null) {
                billingClient.startConnection(billingClientStateListener);
            }
        }
    };

    /**
     * Flow requested by the last login call; handleSignInResult reads it when the picker result
     * comes back. From the branches: 1 binds, 2 unbinds, 3 logs in, 4 verifies the account, 8 logs
     * in through ThirdGPG, and 5 goes to ThirdGPG without showing the picker.
     */
    private int type;

    /**
     * Must run before any other method. It stores the activity, builds the sign-in client and the
     * billing client, and probes which billing API the store supports. If Play services or the
     * client id meta-data is missing, it returns early and leaves both clients null.
     */
    public void init(Activity activity) {
        mActivity = activity;
        if (!isGooglePlayServicesAvailable(activity)) {
            Logger.d("google service is not available");
            return;
        }
        // The meta-data value is passed to requestIdToken as the server client id. As a result,
        // the account returned later carries an ID token that the server can check.
        String google_appId = StarUnionUtil.readMetaDataFromApplication(activity, "com.elvator.sdk.google_APP_ID");
        if (TextUtils.isEmpty(google_appId)) {
            Logger.d("请在AndroidManifest.xml配置com.elvator.sdk.google_APP_ID的值");
            return;
        }
        // Uses DEFAULT_SIGN_IN with email and ID token requested, so handleSignInResult can read
        // the email, the account id and the token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(google_appId)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        // The billing library requires enablePendingPurchases before build. The listener attached
        // here receives every billing-flow result for this client.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases().build();
        // This is a separate one-off listener, not billingClientStateListener. This first
        // connection therefore only records feature support and never starts a purchase, and a
        // disconnect here is ignored.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // isFeatureSupported is asked after setup finishes, whatever the setup result was.
                // Any response other than OK leaves support_product_type false, and the older
                // SkuDetails API stays in use.
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //允许使用新版本的api
                    support_product_type = true;
                }
                Logger.d("Google Play商店是否支持Product:" + support_product_type);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Sends purchases the store still lists as owned, both in-app and subscription, through
     * handlePurchase. It does nothing when the billing library class is not on the classpath, and
     * each query also returns early if init did not create the client.
     */
    public void orderBusniss() {
        //处理订单
        if (StarUnionUtil.isPresent("com.android.billingclient.api.BillingClient")) {
            queryPurchase();
            querySusOrder();
        }
    }


    /**
     * The flow type is stored before any check, so handleSignInResult can route the picker result
     * later.
     */
    public void login(int type) {
        this.type = type;
        // Without Play services, each registered listener gets the failure callback that matches
        // the type: bindFailed for 1, unBindFailed for 2, and loginFailed for 3 and 8. Types 4 and
        // 5 return here with no callback.
        if (!isGooglePlayServicesAvailable(mActivity)) {
            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            // Listeners are iterated while holding the list's own monitor, the same lock used
            // everywhere this class notifies them. Other code that also locks the list cannot
            // change it mid-loop.
            synchronized (elvaTorListeners) {
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    if (type == 1) {
                        elvaTorListeners.get(index).bindFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
                    } else if (type == 3) {
                        elvaTorListeners.get(index).loginFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, "google", ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
                    } else if (type == 2) {
                        elvaTorListeners.get(index).unBindFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
                    } else if (type == 8) {
                        elvaTorListeners.get(index).loginFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, "google", ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
                    }
                }
            }
            return;
        }
        // Type 5 reuses the ID token from an earlier sign-in and hands it to ThirdGPG as a login
        // of type 8, with no account picker. Before any sign-in has finished, the token passed is
        // null.
        if (type == 5) {
            ThirdGPG.getInstance().setThirdParam(newToken, 2, "google");
            ThirdGPG.getInstance().login(8);
        }
        // Every picker-based flow signs out first, so the account chooser is offered again.
        // signOut then starts the sign-in intent.
        if (type == 1 || type == 3 || type == 4 || type == 2 || type == 8) {
            signOut();
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; any other status, such as a missing,
     * outdated or disabled install, returns false.
     */
    public static boolean isGooglePlayServicesAvailable(final Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * The host activity must forward its activity results here. Only results carrying RC_SIGN_IN
     * are turned into a sign-in task.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }
    }

    /**
     * Reads the signed-in account, records bind info, then routes by type to bind, login, ThirdGPG
     * login, verify or unbind. An ApiException from the task becomes the cancel or failure
     * callback for the same type.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // An account without an Account object returns here with no listener callback for any
            // type.
            if (account.getAccount() == null) {
                return;
            }
            // The token is stored in the field before routing. reLogin and reVerify save newToken
            // rather than their parameter, and the unbind call also reads the field.
            newToken = account.getIdToken();
            String openid = account.getId();

            // Bind info is recorded for every type, including login and unbind, before the type is
            // checked.
            ThirdData.getInstance().setBindInfo(openid, "google", account.getEmail());

            // Binding needs a current SDK account. When getAccountInfo returns null, nothing is
            // sent and no callback fires. The 2 passed below is the same channel value that every
            // third-party server call in this file uses.
            if (type == 1) {
                //绑定
                AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    StarUnionSDK.getInstance().bindThird(
                            accountInfo.getAccount_id(),
                            openid,
                            "",
                            "",
                            "",
                            2,
                            account.getIdToken(),
                            new OnBindListener() {
                                @Override
                                public void onBindSuccess(AccountInfo accountInfo) {
                                    List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (elvaTorListeners) {
                                        for (int index = 0; index < elvaTorListeners.size(); index++) {
                                            elvaTorListeners.get(index).bindSuccess(accountInfo);
                                        }
                                    }
                                }

                                @Override
                                public void onBindFailed(int errorCode, String message) {
                                    List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (elvaTorListeners) {
                                        for (int index = 0; index < elvaTorListeners.size(); index++) {
                                            elvaTorListeners.get(index).bindFailed(errorCode, message);
                                        }
                                    }
                                }
                            }
                    );
                }
            } else if (type == 3) {
                //登录
                reLogin(newToken, openid);
            } else if (type == 8) {
                //引擎登录验证
                ThirdGPG.getInstance().setThirdParam(newToken, 2, "google");
                // Starts ThirdGPG's login only after the line above has given it the fresh token.
                // Reversing the two calls would make it log in with the previous token.
                ThirdGPG.getInstance().login(8);
            } else if (type == 4) {
                //验证账号
                reVerify(newToken, openid);
            } else if (type == 2) {
                // Unbinding also needs a current account and sends the fresh token. With no
                // account, nothing happens and no callback fires.
                AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
                if (accountInfo != null) {
                    StarUnionSDK.getInstance().unbindThird(
                            accountInfo.getAccount_id(),
                            openid,
                            "",
                            "",
                            "",
                            2,
                            newToken,
                            new OnBindListener() {
                                @Override
                                public void onBindSuccess(AccountInfo accountInfo) {
                                    // On success, the SharedPreferences entry keyed by the
                                    // returned unbind user id is removed. reLogin and reVerify
                                    // store tokens keyed by user id.
                                    if (!TextUtils.isEmpty(accountInfo.getUnbind_userid())) {
                                        StarUnionUtil.removeToSharedPreferences(mActivity, accountInfo.getUnbind_userid());
                                    }
                                    List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (elvaTorListeners) {
                                        for (int index = 0; index < elvaTorListeners.size(); index++) {
                                            elvaTorListeners.get(index).unBindSuccess(accountInfo);
                                        }
                                    }
                                }

                                @Override
                                public void onBindFailed(int errorCode, String msg) {
                                    List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                                    synchronized (elvaTorListeners) {
                                        for (int index = 0; index < elvaTorListeners.size(); index++) {
                                            elvaTorListeners.get(index).unBindFailed(errorCode, msg);
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        } catch (ApiException e) {
            // Only SIGN_IN_CANCELLED is treated as a cancellation. Every other status code is
            // passed to the failure callback for the current type, together with the exception
            // message.
            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            int code = e.getStatusCode();
            String message = e.getMessage();
            synchronized (elvaTorListeners) {
                if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == code) {
                    for (int index = 0; index < elvaTorListeners.size(); index++) {
                        if (type == 1) {
                            elvaTorListeners.get(index).cancelBind();
                        } else if (type == 3) {
                            elvaTorListeners.get(index).cancelLogin();
                        } else if (type == 2) {
                            elvaTorListeners.get(index).cancelUnBind();
                        } else if (type == 8) {
                            elvaTorListeners.get(index).cancelLogin();
                        } else if (type == 4) {
                            elvaTorListeners.get(index).verifyCancel();
                        }
                    }
                    // Returning here stops a cancellation from also producing a failure callback.
                    return;
                }
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    if (type == 1) {
                        elvaTorListeners.get(index).bindFailed(code, message);
                    } else if (type == 3) {
                        elvaTorListeners.get(index).loginFailed(code, "google", message);
                    } else if (type == 2) {
                        elvaTorListeners.get(index).unBindFailed(code, e.getMessage());
                    } else if (type == 8) {
                        elvaTorListeners.get(index).loginFailed(code, "google", message);
                    } else if (type == 4) {
                        elvaTorListeners.get(index).verifyFailed(code, message);
                    }
                }
            }
        }
    }


    /**
     * Logs in on the server with the Google token and user id. On success, the token is saved
     * under the user id, enterUserId is cleared, and each listener gets loginSuccess with the
     * provider name google.
     */
    private void reLogin(String token, String userId) {
        StarUnionSDK.getInstance().loginByThird(token, userId, "", "", "", 2, "google",
                new OnLoginListener() {
                    @Override
                    public void onLoginSucceed(String channelUserId, AccountInfo accountInfo) {
                        // Saves newToken rather than the token parameter. The two hold the same
                        // value unless another sign-in finished in between.
                        StarUnionUtil.saveDataToSharedPreferences(mActivity, userId, newToken);
                        enterUserId = "";
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).loginSuccess("google", accountInfo);
                            }
                        }
                    }

                    @Override
                    public void onLoginFailed(String channelUserId, int errorCode, String errorMsg) {
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).loginFailed(errorCode, "google", errorMsg);
                            }
                        }
                    }

                    @Override
                    public void onLoginCancel(String channelUserId) {
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).cancelLogin();
                            }
                        }
                    }
                });
    }

    /**
     * Same server call shape as reLogin, but through verifyAccount with verify callbacks. Success
     * also records the user id in enterUserId.
     */
    private void reVerify(String token, String userId) {
        StarUnionSDK.getInstance().verifyAccount(token, userId, "", "", "", 2, "google",
                new OnVerifyAccountListener() {
                    @Override
                    public void onLoginSucceed(String channelUserId, AccountInfo accountInfo) {
                        StarUnionUtil.saveDataToSharedPreferences(mActivity, userId, newToken);
                        enterUserId = userId;
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).verifySuccess("google", accountInfo);
                            }
                        }

                    }

                    @Override
                    public void onLoginFailed(String channelUserId, int errorCode, String errorMsg) {
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).verifyFailed(errorCode, errorMsg);
                            }
                        }
                    }

                    @Override
                    public void onLoginCancel(String channelUserId) {
                        List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (elvaTorListeners) {
                            for (int index = 0; index < elvaTorListeners.size(); index++) {
                                elvaTorListeners.get(index).verifyCancel();
                            }
                        }
                    }
                });
    }

    /**
     * Asks the store for in-app purchases it still lists as owned. Those in state 1, the library's
     * PURCHASED value, go to handlePurchase. Non-OK results and empty lists are dropped without a
     * callback.
     */
    public void queryPurchase() {
        Logger.d("开始查询未消耗的订单");
        if (billingClient == null) {
            Logger.d("billingClient未初始化");
            return;
        }

        QueryPurchasesParams posParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(posParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // The list size is logged before the response code is checked.
                Logger.d("查询到订单信息：" + list.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                    //买过东西
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 1) {
                            //处理订单
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * Subscription counterpart of queryPurchase, without logging. Owned subscriptions in PURCHASED
     * state go through the same handlePurchase path as in-app items.
     */
    public void querySusOrder() {
        if (billingClient == null) {
            return;
        }
        QueryPurchasesParams posParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(posParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                    //买过东西
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 1) {
                            //处理订单
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        });
    }


    /**
     * Signs out, then starts the sign-in intent from the completion listener. The listener runs
     * when the task completes, whether sign-out succeeded or failed, so the picker is shown either
     * way; its result comes back through onActivityResult.
     */
    public void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(signOutExecutor, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
                });
    }

    /**
     * Starts a payment. It stores the order context and listener, resolves the store product id
     * from the cached mappings or from the server, then connects billing with the shared listener,
     * whose setup callback calls purchase. Everything after that is asynchronous: the outcome
     * reaches payListener from purchaseUpdateListener, buildStarOrder, purchase or handlePurchase.
     */
    public void tryPay(String cpOrderId, String server_id, String roleId, String cp_productId, OnPayListener onPayListener) {
        if (!isGooglePlayServicesAvailable(mActivity)) {
            if (onPayListener != null) {
                onPayListener.payFailed(ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.code, ErrorCode.Server.GOOGLE_SERVICE_IS_NOT_Available.msg);
            }
        }
        // Automatic app-event logging stays off from here until purchaseUpdateListener receives
        // the flow result.
        ThirdFB.getInstance().setAutoLogAppEventsEnabled(false);
        // Reset before matching, because a match only ever sets isSub to true. Without the reset,
        // a subscription payment would leave the next in-app payment marked as a subscription.
        isSub = false;
        this.cp_productId = cp_productId;
        mProductId = "";
        this.cpOrderId = cpOrderId;
        this.serverId = server_id;
        this.roleId = roleId;
        payListener = onPayListener;
        // When no in-app mappings have been loaded yet, the server is asked directly, even if
        // sus_products has entries.
        if (products.size() == 0) {
            // 去找商品
            loadProductId(cp_productId);
        } else {
            // Matches by game product id. Within each list, the first matching entry wins.
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getCp_product_id().equals(cp_productId)) {
                    //拿到商品id
                    mProductId = products.get(i).getProduct_id();
                    if (products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }
            // The subscription list is searched after the in-app list, so a game id present in
            // both ends up with the subscription entry's store id. For example, with vip mapped to
            // store id a in products and to b in sus_products, mProductId becomes b.
            for (int i = 0; i < sus_products.size(); i++) {
                if (sus_products.get(i).getCp_product_id().equals(cp_productId)) {
                    //拿到商品id
                    mProductId = sus_products.get(i).getProduct_id();
                    if (sus_products.get(i).getSale_type() == 2) {
                        isSub = true;
                    }
                    break;
                }
            }

            // No match in either list, so the server is asked; it also connects billing when it
            // finds the product.
            if (TextUtils.isEmpty(mProductId)) {
                //重新找商品信息
                loadProductId(cp_productId);
            } else {
                // Connecting again is how the purchase is triggered: the shared listener's setup
                // callback reads mProductId and calls purchase.
                if (billingClient != null) {
                    billingClient.startConnection(billingClientStateListener);
                }
            }
        }

    }

    /**
     * Looks up one game product id on the server. On a match it stores the store id and the
     * subscription flag, then connects billing so the shared setup listener calls purchase. If the
     * server call fails, the mappings cached under the productIds preference key are searched the
     * same way.
     */
    private void loadProductId(String productId) {
        StarUnionSDK.getInstance().loadSkuIds(productId, new OnQuerySkuListener() {
            @Override
            public void result(PidResponse pidResponse) {
                // A null response returns with no callback to payListener.
                if (pidResponse == null) {
                    return;
                }
                // An empty product list from the server fails the payment with PAY_EXCEPTION.
                if (pidResponse.getProduct_ids().size() == 0) {
                    if (payListener != null) {
                        payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat has no goods Ids");
                    }
                    return;
                }
                if (pidResponse.getProduct_ids().size() > 0) {
                    for (int i = 0; i < pidResponse.getProduct_ids().size(); i++) {
                        if (pidResponse.getProduct_ids().get(i).getCp_product_id().equals(productId)) {
                            //拿到商品id
                            mProductId = pidResponse.getProduct_ids().get(i).getProduct_id();
                            if (pidResponse.getProduct_ids().get(i).getSale_type() == 2) {
                                isSub = true;
                            }
                            break;
                        }
                    }
                    if (billingClient != null) {
                        billingClient.startConnection(billingClientStateListener);
                    }
                }

            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // The cache holds whatever loadAllSku or loadSubsDetail wrote last, since both
                // save under the same key. With no cache, the payment fails with PAY_EXCEPTION.
                String sp_productIds = StarUnionUtil.getDataFromSharedPreferences(mActivity, "productIds");
                if (!TextUtils.isEmpty(sp_productIds)) {
                    PidResponse pidResponse = new Gson().fromJson(sp_productIds, PidResponse.class);
                    if (pidResponse == null) {
                        return;
                    }
                    if (pidResponse.getProduct_ids().size() > 0) {
                        for (int i = 0; i < pidResponse.getProduct_ids().size(); i++) {
                            if (pidResponse.getProduct_ids().get(i).getCp_product_id().equals(productId)) {
                                //拿到商品id
                                mProductId = pidResponse.getProduct_ids().get(i).getProduct_id();
                                if (pidResponse.getProduct_ids().get(i).getSale_type() == 2) {
                                    isSub = true;
                                }
                                break;
                            }
                        }
                        if (billingClient != null) {
                            billingClient.startConnection(billingClientStateListener);
                        }
                    }
                } else {
                    if (payListener != null) {
                        payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                    }
                }
            }
        });
    }

    /**
     * Loads display details for in-app products. The game ids go to the server in one comma-joined
     * string; the returned mappings replace products and are cached; then the store ids are
     * queried from Play with whichever API init detected. Results reach listeners as
     * loadSkuSuccess JSON or through notifyLoadSkuFailed.
     */
    public void loadAllSku(List<String> skuIds) {
        Logger.d("start loadAllSku,please waiting");
        // A null or empty id list returns without any listener callback.
        if (skuIds == null) {
            return;
        }
        try {
            if (skuIds.size() == 0) {
                //没有商品id，GG
                return;
            }
            // Joins the ids with commas and puts no separator before the first one; for example,
            // a, b, c becomes a,b,c.
            String finalIds = "";
            for (int i = 0; i < skuIds.size(); i++) {
                if (TextUtils.isEmpty(finalIds)) {
                    finalIds = skuIds.get(i);
                } else {
                    finalIds = finalIds + "," + skuIds.get(i);
                }
            }
            //优先去官方订单中查询一次
            StarUnionSDK.getInstance().loadSkuIds(finalIds, new OnQuerySkuListener() {
                @Override
                public void result(PidResponse response) {
                    if (response == null) {
                        StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    if (response.getProduct_ids().size() == 0) {
                        StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    // The mappings are replaced only after the response is known to be non-empty,
                    // so a failed or empty lookup keeps the previous list for tryPay.
                    products.clear();
                    products.addAll(response.getProduct_ids());
                    // Saved as JSON for loadProductId's fallback when the server call fails;
                    // loadSubsDetail writes the same key.
                    StarUnionUtil.saveDataToSharedPreferences(mActivity, "productIds", new Gson().toJson(response));
                    List<String> skuList = new ArrayList<>();
                    List<Product> productIds = response.getProduct_ids();
                    if (productIds == null) {
                        StarUnionSDK.getInstance().notifyLoadSkuFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    // Null entries are skipped, so skuList holds one store id per non-null
                    // mapping, in server order.
                    for (int i = 0; i < productIds.size(); i++) {
                        if (response.getProduct_ids().get(i) != null) {
                            skuList.add(productIds.get(i).getProduct_id());
                        }
                    }

                    // With no store ids left, the method ends without a callback.
                    if (skuList.size() == 0) {
                        return;
                    }
                    if (billingClient != null) {
                        // A fresh listener for this query, not billingClientStateListener, so
                        // connecting here never triggers a pending purchase.
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // support_product_type picks the query API. Both paths query
                                    // the ids as in-app products and pass the result to the
                                    // matching builder.
                                    if (!support_product_type) {
                                        Logger.d("使用了老版本的api获取商品详细");
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    buildSkuDetails(skuDetails);
                                                } else {
                                                    Logger.d("获取全部商品信息失败。" + result.getResponseCode() + "," + result.getDebugMessage());
                                                    // Any non-OK query result is reported with code 204
                                                    // and this fixed message; the library's own code is
                                                    // only logged.
                                                    StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "BillingServiceDisconnected");
                                                }
                                            }
                                        });
                                    } else {
                                        Logger.d("使用了新版本的api获取商品详细");
                                        // The ProductDetails API takes one Product entry per id,
                                        // each marked INAPP.
                                        List<QueryProductDetailsParams.Product> skuNews = new ArrayList<>();
                                        for (int i = 0; i < skuList.size(); i++) {
                                            QueryProductDetailsParams.Product skuNew = QueryProductDetailsParams.Product
                                                    .newBuilder()
                                                    .setProductId(skuList.get(i))
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build();
                                            skuNews.add(skuNew);
                                        }
                                        QueryProductDetailsParams.Builder params =
                                                QueryProductDetailsParams.newBuilder()
                                                        .setProductList(skuNews);

                                        billingClient.queryProductDetailsAsync(
                                                params.build(),
                                                new ProductDetailsResponseListener() {
                                                    @Override
                                                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetails) {
                                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            buildProductDetails(skuDetails);
                                                        } else {
                                                            Logger.d("获取全部商品信息失败。" + result.getResponseCode() + "," + result.getDebugMessage());
                                                            StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "BillingServiceDisconnected");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                // A disconnect after connecting is reported as a load failure and
                                // is not retried.
                                StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "BillingServiceDisconnected");
                            }
                        });
                    }
                }

                @Override
                public void failed(int errorCode, String errorMsg) {
                    // A server lookup failure passes the server's code and message through
                    // unchanged.
                    StarUnionSDK.getInstance().notifyLoadSkuFailed(errorCode, errorMsg);
                }
            });
        } catch (Throwable e) {
            // Catches errors from the synchronous part only; exceptions thrown later inside the
            // asynchronous callbacks do not reach this handler.
            e.printStackTrace();
            StarUnionSDK.getInstance().notifyLoadSkuFailed(204, "Billing Service connect error");
        }

    }

    /**
     * Subscription counterpart of loadAllSku, with the same server lookup and Play query. The
     * mappings go to sus_products, the queries use SUBS, and results reach listeners through
     * loadSubSuccess or notifyLoadSubFailed.
     */
    public void loadSubsDetail(List<String> subsIds) {
        Logger.d("start loadSubsDetail,please waiting...");
        if (subsIds == null) {
            return;
        }
        try {
            if (subsIds.size() == 0) {
                //没有商品id，GG
                return;
            }
            String finalIds = "";
            for (int i = 0; i < subsIds.size(); i++) {
                if (TextUtils.isEmpty(finalIds)) {
                    finalIds = subsIds.get(i);
                } else {
                    finalIds = finalIds + "," + subsIds.get(i);
                }
            }
            //优先去官方订单中查询一次
            StarUnionSDK.getInstance().loadSkuIds(finalIds, new OnQuerySkuListener() {
                @Override
                public void result(PidResponse response) {
                    if (response == null) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    if (response.getProduct_ids().size() == 0) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    // sus_products is replaced only after a non-empty response.
                    sus_products.clear();
                    sus_products.addAll(response.getProduct_ids());
                    // Writes the same productIds key as loadAllSku, so loadProductId's fallback
                    // sees whichever of the two ran last.
                    StarUnionUtil.saveDataToSharedPreferences(mActivity, "productIds", new Gson().toJson(response));
                    List<String> subsList = new ArrayList<>();
                    List<Product> productIds = response.getProduct_ids();
                    if (productIds == null) {
                        StarUnionSDK.getInstance().notifyLoadSubFailed(ErrorCode.Server.PAY_EXCEPTION.code,
                                "plat server not found goods ids");
                        return;
                    }
                    for (int i = 0; i < productIds.size(); i++) {
                        if (response.getProduct_ids().get(i) != null) {
                            subsList.add(productIds.get(i).getProduct_id());
                        }
                    }

                    if (subsList.size() == 0) {
                        return;
                    }
                    if (billingClient != null) {
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // The older API path queries SUBS and builds results with
                                    // buildSubsDetails; the newer path uses
                                    // buildProductSubsDetails.
                                    if (!support_product_type) {
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                        params.setSkusList(subsList).setType(BillingClient.SkuType.SUBS);
                                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                            @Override
                                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    buildSubsDetails(skuDetails);
                                                } else {
                                                    Logger.d("获取全部订阅信息失败。" + result.getResponseCode() + "," + result.getDebugMessage());
                                                    // Failure codes follow loadAllSku: 204 with a fixed
                                                    // message, and the library's own code only logged.
                                                    StarUnionSDK.getInstance().notifyLoadSubFailed(204, "BillingServiceDisconnected");
                                                }
                                            }
                                        });
                                    } else {
                                        List<QueryProductDetailsParams.Product> skuNews = new ArrayList<>();
                                        for (int i = 0; i < subsList.size(); i++) {
                                            QueryProductDetailsParams.Product skuNew = QueryProductDetailsParams.Product.newBuilder().setProductId(subsList.get(i)).setProductType(BillingClient.ProductType.SUBS).build();
                                            skuNews.add(skuNew);
                                        }
                                        QueryProductDetailsParams.Builder params =
                                                QueryProductDetailsParams.newBuilder()
                                                        .setProductList(skuNews);

                                        billingClient.queryProductDetailsAsync(
                                                params.build(),
                                                new ProductDetailsResponseListener() {
                                                    @Override
                                                    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetails) {
                                                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            buildProductSubsDetails(skuDetails);
                                                        } else {
                                                            Logger.d("获取全部商品信息失败。" + result.getResponseCode() + "," + result.getDebugMessage());
                                                            StarUnionSDK.getInstance().notifyLoadSubFailed(204, "BillingServiceDisconnected");
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                StarUnionSDK.getInstance().notifyLoadSubFailed(204, "BillingServiceDisconnected");
                            }
                        });
                    }
                }

                @Override
                public void failed(int errorCode, String errorMsg) {
                    StarUnionSDK.getInstance().notifyLoadSubFailed(errorCode, errorMsg);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            StarUnionSDK.getInstance().notifyLoadSubFailed(204, "Billing Service connect error");
        }

    }

    /**
     * Turns older-API subscription details into StarSkuDetail entries, in the store's order. The
     * game id is found by scanning sus_products for the store id; the last match wins, and with no
     * match the entry's productId stays unset. The list is serialized with Gson and passed to each
     * listener's loadSubSuccess.
     */
    private void buildSubsDetails(List<SkuDetails> skuDetailList) {
        try {
            List<StarSkuDetail> starSkus = new ArrayList<>();
            for (int counter = 0; counter < skuDetailList.size(); counter++) {
                // Null detail entries are skipped and produce no output entry.
                if (skuDetailList.get(counter) == null)
                    continue;
                StarSkuDetail skuDetail = new StarSkuDetail();
                skuDetail.setDescription(skuDetailList.get(counter).getDescription());
                for (int i = 0; i < sus_products.size(); i++) {
                    if (sus_products.get(i).getProduct_id().equals(skuDetailList.get(counter).getSku())) {
                        skuDetail.setProductId(sus_products.get(i).getCp_product_id());
                    }
                }
                skuDetail.setPrice(skuDetailList.get(counter).getPrice());
                skuDetail.setPrice_amount_micros(skuDetailList.get(counter).getPriceAmountMicros());
                skuDetail.setPrice_currency_code(skuDetailList.get(counter).getPriceCurrencyCode());
                skuDetail.setTitle(skuDetailList.get(counter).getTitle());
                skuDetail.setType(skuDetailList.get(counter).getType());
                starSkus.add(skuDetail);
            }
            // Wrapped with StarUnionSDK.SUCCESS_CODE and the message ok even when no detail
            // matched, so an empty data list still arrives as a success.
            SkuInfos skuInfos = new SkuInfos();
            skuInfos.setCode(StarUnionSDK.SUCCESS_CODE);
            skuInfos.setData(starSkus);
            skuInfos.setMessage("ok");
            String finalResult = new Gson().toJson(skuInfos);

            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            synchronized (elvaTorListeners) {
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    elvaTorListeners.get(index).loadSubSuccess(finalResult);
                }
            }
        } catch (Throwable e) {
            // Any exception while building or notifying becomes notifyLoadSubFailed with code 205,
            // including an exception thrown by a listener.
            StarUnionSDK.getInstance().notifyLoadSubFailed(205, "other error");
        }
    }

    /**
     * Newer-API version of buildSubsDetails, with the same ordering, mapping and notification
     * rules. Price, micros and currency come from the first subscription offer's first pricing
     * phase.
     */
    private void buildProductSubsDetails(List<ProductDetails> productDetailsList) {
        try {
            List<StarSkuDetail> skus = new ArrayList<>();
            for (int counter = 0; counter < productDetailsList.size(); counter++) {
                if (productDetailsList.get(counter) == null) {
                    continue;
                }

                StarSkuDetail skuDetail = new StarSkuDetail();
                skuDetail.setDescription(productDetailsList.get(counter).getDescription());
                for (int i = 0; i < sus_products.size(); i++) {
                    if (sus_products.get(i).getProduct_id().equals(productDetailsList.get(counter).getProductId())) {
                        skuDetail.setProductId(sus_products.get(i).getCp_product_id());
                    }
                }
                // A product with no subscription offers or no pricing phases throws here. The
                // catch below turns that into failure code 205 for the whole batch.
                skuDetail.setPrice(productDetailsList.get(counter).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                skuDetail.setPrice_amount_micros(productDetailsList.get(counter).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                skuDetail.setPrice_currency_code(productDetailsList.get(counter).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                skuDetail.setTitle(productDetailsList.get(counter).getTitle());
                skuDetail.setType(productDetailsList.get(counter).getProductType());
                skus.add(skuDetail);
            }
            SkuInfos skuInfos = new SkuInfos();
            skuInfos.setCode(StarUnionSDK.SUCCESS_CODE);
            skuInfos.setData(skus);
            skuInfos.setMessage("ok");
            String finalResult = new Gson().toJson(skuInfos);

            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            synchronized (elvaTorListeners) {
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    elvaTorListeners.get(index).loadSubSuccess(finalResult);
                }
            }
        } catch (Throwable e) {
            StarUnionSDK.getInstance().notifyLoadSubFailed(205, "other error");
        }
    }

    /**
     * @description 查询结果
     */
    private void buildSkuDetails(List<SkuDetails> skuDetailList) {
        try {
            // Cleared first, so the list loadRecommendSKU reads reflects only this batch, even if
            // building fails part way through.
            starSkuDetails.clear();

            // The outer loop runs over products, so output follows the server's order. Each
            // product gets at most one entry, taken from the first detail with the same store id.
            // For example, products A, B, C with details for C and A yield entries for A then C,
            // each carrying its game id; B is left out.
            for (int counter = 0; counter < products.size(); counter++) {
                for (int i = 0; i < skuDetailList.size(); i++) {
                    if (skuDetailList.get(i) == null) {
                        continue;
                    }
                    if (products.get(counter).getProduct_id().equals(skuDetailList.get(i).getSku())) {
                        StarSkuDetail skuDetail = new StarSkuDetail();
                        skuDetail.setDescription(skuDetailList.get(i).getDescription());
                        skuDetail.setPrice(skuDetailList.get(i).getPrice());
                        skuDetail.setPrice_amount_micros(skuDetailList.get(i).getPriceAmountMicros());
                        skuDetail.setPrice_currency_code(skuDetailList.get(i).getPriceCurrencyCode());
                        skuDetail.setTitle(skuDetailList.get(i).getTitle());
                        skuDetail.setType(skuDetailList.get(i).getType());
                        skuDetail.setProductId(products.get(counter).getCp_product_id());
                        starSkuDetails.add(skuDetail);
                        break;
                    }

                }
            }
            SkuInfos skuInfos = new SkuInfos();
            skuInfos.setCode(StarUnionSDK.SUCCESS_CODE);
            skuInfos.setData(starSkuDetails);
            skuInfos.setMessage("ok");
            String finalResult = new Gson().toJson(skuInfos);
            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            synchronized (elvaTorListeners) {
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    elvaTorListeners.get(index).loadSkuSuccess(finalResult);
                }
            }

        } catch (Throwable e) {
            // Failure code 205 covers any exception here, including one thrown by a listener.
            StarUnionSDK.getInstance().notifyLoadSkuFailed(205, "other error");
        }
    }

    /**
     * Newer-API version of buildSkuDetails, with the same ordering and matching. Prices come from
     * the one-time offer details; a matching product without them makes the whole batch fail with
     * 205.
     */
    private void buildProductDetails(List<ProductDetails> productDetailsList) {
        try {
            starSkuDetails.clear();

            for (int counter = 0; counter < products.size(); counter++) {
                for (int i = 0; i < productDetailsList.size(); i++) {
                    if (productDetailsList.get(i) == null) {
                        continue;
                    }
                    if (products.get(counter).getProduct_id().equals(productDetailsList.get(i).getProductId())) {
                        StarSkuDetail skuDetail = new StarSkuDetail();
                        skuDetail.setDescription(productDetailsList.get(i).getDescription());
                        skuDetail.setPrice(productDetailsList.get(i).getOneTimePurchaseOfferDetails().getFormattedPrice());
                        skuDetail.setPrice_amount_micros(productDetailsList.get(i).getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        skuDetail.setPrice_currency_code(productDetailsList.get(i).getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        skuDetail.setTitle(productDetailsList.get(i).getTitle());
                        skuDetail.setType(productDetailsList.get(i).getProductType());
                        skuDetail.setProductId(products.get(counter).getCp_product_id());
                        starSkuDetails.add(skuDetail);
                        break;
                    }

                }
            }
            SkuInfos skuInfos = new SkuInfos();
            skuInfos.setCode(StarUnionSDK.SUCCESS_CODE);
            skuInfos.setData(starSkuDetails);
            skuInfos.setMessage("ok");
            String finalResult = new Gson().toJson(skuInfos);
            List<IStarUnionListener> elvaTorListeners = StarUnionSDK.getInstance().getElvaTorListeners();
            synchronized (elvaTorListeners) {
                for (int index = 0; index < elvaTorListeners.size(); index++) {
                    elvaTorListeners.get(index).loadSkuSuccess(finalResult);
                }
            }

        } catch (Throwable e) {
            StarUnionSDK.getInstance().notifyLoadSkuFailed(205, "other error");
        }
    }

    /**
     * Asks the server for an order for this payment. On success, it opens the Play billing flow
     * with the matching details object, and the flow result comes back through
     * purchaseUpdateListener.
     */
    private void buildStarOrder(String cpOrderId, String serverId, String roleId, String productId, String priceStr, long priceAmountMicros, String priceCurrencyCode, ProductDetails productDetail, SkuDetails skuDetails) {
        // Pay type sent to the server: 1 by default, and 26 when the pending payment is a
        // subscription.
        int payType = 1;
        if (isSub) {
            payType = 26;
        }
        // 获取订单对象
        StarUnionSDK.getInstance().buildOrder(cpOrderId, serverId, roleId, productId, payType, "GOOGLE", priceStr,
                priceAmountMicros, priceCurrencyCode,
                new OnBuildOrderListener() {
                    @Override
                    public void success(OrderInfo orderInfo) {
                        if (orderInfo == null) {
                            return;
                        }
                        // Saved before the emptiness check, so an empty id also overwrites the
                        // previous value that handlePurchase would fall back to.
                        plat_order_id = orderInfo.getOrder_id();
                        // An empty order id or a game name of 0 fails the payment with
                        // BUILD_ORDER_FAILED instead of opening the billing screen.
                        if (TextUtils.isEmpty(orderInfo.getOrder_id())
                                || StarUnionSDK.getInstance().getSdkParams().getGameName() == 0) {
                            //生成了空订单，通知用户订单号生成失败！
                            if (payListener != null) {
                                payListener.payFailed(ErrorCode.Server.BUILD_ORDER_FAILED.code, ErrorCode.Server.BUILD_ORDER_FAILED.msg);
                            }
                        } else {
                            BillingFlowParams billingFlowParams;
                            // The API choice must match what purchase queried: the newer path
                            // needs productDetail and the older one needs skuDetails, and purchase
                            // passes null for the other.
                            if (support_product_type) {
                                Logger.d("使用了新版本的api拉起付款");
                                BillingFlowParams.ProductDetailsParams productDetailsParams = null;
                                // Subscriptions need an offer token, and the first offer's token
                                // is used. One-time products need none.
                                if (isSub) {
                                    productDetailsParams =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetail)
                                                    .setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken())
                                                    .build();

                                } else {
                                    productDetailsParams =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetail)
                                                    .build();
                                }
                                List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
                                paramsList.add(productDetailsParams);

                                // The platform order id goes in the profile id field. Game name,
                                // account id and role id joined with underscores go in the account
                                // id field; for game name 7, account 1001 and role r2 that is
                                // 7_1001_r2. handlePurchase reads both back: the profile id
                                // becomes the order to verify, and a non-empty account id marks a
                                // purchase started here.
                                billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(paramsList)
                                        .setObfuscatedProfileId(orderInfo.getOrder_id())
                                        .setObfuscatedAccountId(StarUnionSDK.getInstance().getSdkParams().getGameName()
                                                + "_" + StarUnionSDK.getInstance().getAccountInfo().getAccount_id() + "_" + roleId)
                                        .build();
                            } else {
                                // Older API path: the same two fields are set alongside the
                                // SkuDetails.
                                Logger.d("使用了老版本的api拉起付款");
                                billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .setObfuscatedProfileId(orderInfo.getOrder_id())
                                        .setObfuscatedAccountId(StarUnionSDK.getInstance().getSdkParams().getGameName()
                                                + "_" + StarUnionSDK.getInstance().getAccountInfo().getAccount_id() + "_" + roleId)
                                        .build();
                            }


                            // Opens the Play purchase screen; the outcome arrives asynchronously
                            // in purchaseUpdateListener, not here.
                            if (billingClient != null) {
                                billingClient.launchBillingFlow(mActivity, billingFlowParams);
                            }

                        }
                    }

                    @Override
                    public void failed(int errorCode, String errorMsg) {
                        //生成订单失败，通知用户
                        if (payListener != null) {
                            // An order creation failure passes the server's code and message to
                            // payListener.
                            payListener.payFailed(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * Queries Play for the one product being bought, typed SUBS or INAPP according to isSub. When
     * the returned details match the id, it passes the price, micros, currency and details object
     * to buildStarOrder. Empty or non-OK results fail the payment with PAY_EXCEPTION and the
     * library's debug message.
     */
    private void purchase(String productId) {
        Logger.d("本次购买的商品是否是订阅：" + isSub);
        if (support_product_type) {
            Logger.d("使用了新版本的api");
            QueryProductDetailsParams.Builder pdParams = QueryProductDetailsParams.newBuilder();
            // This local list shadows the products field; the field is not touched here.
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            if (isSub) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                products.add(product);
                pdParams.setProductList(products);
            } else {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product
                                .newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                products.add(product);
                pdParams.setProductList(products);
            }

            // Cleared before the query starts; see mProductId for why a later reconnect must find
            // it empty.
            mProductId = "";
            if (billingClient != null) {
                billingClient.queryProductDetailsAsync(
                        pdParams.build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                                Logger.d(result.getResponseCode() + "," + result.getDebugMessage());
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (skuDetailsList.size() > 0) {
                                        for (int i = 0; i < skuDetailsList.size(); i++) {
                                            ProductDetails productDetail = skuDetailsList.get(i);
                                            if (productDetail == null) {
                                                return;
                                            }
                                            // Only a detail whose id equals the requested store id
                                            // starts an order. buildStarOrder receives the game
                                            // product id, not the store id.
                                            if (productDetail.getProductId().equals(productId)) {
                                                if (isSub) {
                                                    // The subscription price comes from the first
                                                    // offer's first pricing phase, matching the offer
                                                    // whose token buildStarOrder puts in the flow.
                                                    buildStarOrder(cpOrderId,
                                                            serverId,
                                                            roleId,
                                                            cp_productId,
                                                            productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(),
                                                            productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros(),
                                                            productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode(),
                                                            productDetail,
                                                            null);
                                                } else {
                                                    // One-time products take price, micros and currency
                                                    // from the one-time offer details.
                                                    buildStarOrder(cpOrderId,
                                                            serverId,
                                                            roleId,
                                                            cp_productId,
                                                            productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                                            productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros(),
                                                            productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                                                            productDetail,
                                                            null);
                                                }


                                                // Returns after the first match, so only one order
                                                // is built per query.
                                                return;
                                            }
                                        }
                                    } else {
                                        //没有找到物品了
                                        Logger.d("There not found goods ");
                                        if (payListener != null) {
                                            payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, result.getDebugMessage());
                                        }
                                    }
                                } else {
                                    Logger.d("query sku failed!");
                                    if (payListener != null) {
                                        payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, result.getDebugMessage());
                                    }
                                }

                            }
                        });
            }
        } else {
            // Older API path: the same flow with SkuDetails, where the price fields come straight
            // from the details object.
            Logger.d("使用了老版本的api");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            if (isSub) {
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            } else {
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            }

            // Cleared for the same reason as on the newer path.
            mProductId = "";
            if (billingClient != null) {
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        Logger.d(result.getResponseCode() + "," + result.getDebugMessage());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList.size() > 0) {
                                for (int i = 0; i < skuDetailsList.size(); i++) {
                                    SkuDetails skuDetails = skuDetailsList.get(i);
                                    if (skuDetails == null) {
                                        return;
                                    }
                                    if (skuDetails.getSku().equals(productId)) {
                                        buildStarOrder(cpOrderId,
                                                serverId,
                                                roleId,
                                                cp_productId,
                                                skuDetails.getPrice(),
                                                skuDetails.getPriceAmountMicros(),
                                                skuDetails.getPriceCurrencyCode(),
                                                null,
                                                skuDetails);
                                        return;
                                    }
                                }
                            } else {
                                //没有找到物品了
                                Logger.d("There not found goods ");
                                if (payListener != null) {
                                    payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, result.getDebugMessage());
                                }
                            }
                        } else {
                            Logger.d("query sku failed!");
                            if (payListener != null) {
                                payListener.payFailed(ErrorCode.Server.PAY_EXCEPTION.code, result.getDebugMessage());
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Acknowledges a purchase only when it is PURCHASED and not yet acknowledged. It is called
     * from the consume callback whatever the consume result was, so a purchase whose consumption
     * failed still gets an acknowledge request.
     */
    public void ackPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Only logs the acknowledge result; nothing is retried or reported to payListener.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Logger.d("确认订单结果code=" + billingResult.getResponseCode() + "，" + billingResult.getDebugMessage());
        }
    };

    /**
     * Runs for each purchase from the billing flow or from the replay queries, synchronized so two
     * such calls do not interleave. It first notifies payListener through payComplete and starts
     * consumption. It then works out the platform order id and sends the purchase for server
     * verification; a verified purchase is reported again through paySuccess.
     */
    private synchronized void handlePurchase(Purchase purchase) {
        final Purchase finalPurchase = purchase;
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                ackPurchase(finalPurchase);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.d("订单消耗成功：" + purchaseToken);
                } else {
                    Logger.d("订单消耗失败：code=" + billingResult.getResponseCode() + "，purchaseToken：" + purchaseToken);
                }
            }
        };

        // Flag 0 makes notifyPaySuccess call payComplete before any server check. It uses the
        // order context in the fields, which for a replayed purchase is the latest tryPay's, or
        // null if none has run.
        notifyPaySuccess(purchase, cpOrderId, cp_productId, 0);
        if (billingClient != null) {
            // Consumption is asynchronous and acknowledgement follows in its callback; the
            // verification below does not wait for either.
            billingClient.consumeAsync(consumeParams, listener);
        }

        String sdk_order = "";
        String obfuscatedProfileId = "";
        try {
            // The profile id is read from the purchase JSON first, then from AccountIdentifiers,
            // and only when both are empty from plat_order_id. For example, a purchase started
            // through buildStarOrder with order X yields X from the JSON.
            String originalJson = purchase.getOriginalJson();
            if (!TextUtils.isEmpty(originalJson)) {
                JSONObject jsonObject = new JSONObject(originalJson);
                if (jsonObject.has("obfuscatedProfileId")) {
                    obfuscatedProfileId = jsonObject.optString("obfuscatedProfileId", "");
                }
            }
        } catch (JSONException e) {
            // Malformed purchase JSON is only logged, and the lookup falls through to
            // AccountIdentifiers.
            e.printStackTrace();
        }

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (TextUtils.isEmpty(obfuscatedProfileId) && accountIdentifiers != null) {
            //拿不到订单，用户的订单丢失了！！！！！
            obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        }

        if (TextUtils.isEmpty(obfuscatedProfileId)) {
            sdk_order = plat_order_id;
        } else {
            sdk_order = obfuscatedProfileId;
        }
        // A non-empty account id field means buildStarOrder started the billing flow, since it
        // sets that field. Any other purchase is treated as a recommended-product purchase and
        // goes through loadRecommendSKU, which supplies a price.
        if (accountIdentifiers != null && !TextUtils.isEmpty(accountIdentifiers.getObfuscatedAccountId())) {
            Logger.d("不是推荐商品订单！");
            //不是推荐支付商品
            String productId = "";
            // Only the first product id of the purchase is verified, and the accessor used follows
            // the API generation in use.
            if (support_product_type) {
                productId = purchase.getProducts().get(0);
            } else {
                productId = purchase.getSkus().get(0);
            }
            // Price micros, currency and price string are sent as 0 and empty on this path, unlike
            // loadRecommendSKU, which fills them in.
            StarUnionSDK.getInstance().orderVerify(cpOrderId,
                    sdk_order,
                    productId,
                    purchase.getPurchaseToken(),
                    purchase.getOriginalJson(),
                    0,
                    "",
                    "",
                    new OnVerifyListener() {
                        @Override
                        public void result(VerifyResponse response) {
                            if (response != null) {
                                // The server's game order id is preferred. When the server returns
                                // none, the cpOrderId from the latest tryPay is reported instead.
                                if (TextUtils.isEmpty(response.getCp_order_id())) {
                                    notifyPaySuccess(purchase, cpOrderId, response.cp_product_id, 1);
                                } else {
                                    notifyPaySuccess(purchase, response.getCp_order_id(), response.cp_product_id, 1);
                                }
                                // Revenue is tracked in USD from the server's price, and only for
                                // non-sandbox purchases. Tracking errors are logged and do not
                                // affect the paySuccess already sent.
                                if (!response.isSand_box()) {
                                    try {
                                        double total_price = response.getUsd_price();
                                        StarUnionEvent.getInstance().trackPay(mActivity, total_price + "", response.getProduct_id(), response.getProduct_id(), "", "USD", response.getOrder_id());
                                        ThirdFB.getInstance().purchase("USD", response.getProduct_id(), total_price, "", response.getTrans_date());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Verification failure produces no callback; payListener has already had
                        // payComplete for this purchase.
                        @Override
                        public void failed(int errorCode, String errorMsg) {

                        }
                    });
        } else {
            Logger.d("是推荐商品订单！");
            //推荐商品支付
            loadRecommendSKU(purchase);
        }


    }

    /**
     * Opens the Play subscription page. When productId is one of the store ids in products, the
     * deep link is filled with that id and the app's package name; otherwise the general
     * subscription page is opened.
     */
    public void openSubsCenter(String productId) {
        String skuId = null;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getProduct_id().equals(productId)) {
                // The last match wins, though any match yields the same id as the argument.
                skuId = products.get(i).getProduct_id();
            }
        }
        String url;
        if (skuId == null) {
            url = PLAY_STORE_SUBSCRIPTION_URL;
        } else {
            // The package name is read from FacebookSdk's application context rather than from
            // mActivity.
            url = String.format(
                    PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL,
                    skuId,
                    FacebookSdk.getApplicationContext().getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mActivity.startActivity(intent);

    }

    /**
     * Empty lifecycle hook; billing and sign-in state are not refreshed on resume.
     */
    public void onResume() {
    }


    /**
     * Verifies a purchase that buildStarOrder did not start, which requires a price. It uses the
     * first cached detail when its productId equals the purchase's first sku; otherwise it queries
     * Play for the item as INAPP. The server call gets an empty platform order id, results reach
     * payListener through paySuccess, and failures produce no callback.
     */
    private void loadRecommendSKU(Purchase purchase) {
        Logger.d("推荐商品验单！！");
        long priceAmountMicros = 0;
        String priceCurrencyCode = null;
        String priceStr = null;
        // Only the first cached entry is compared, so a purchase of any other product goes to the
        // store query below.
        if (starSkuDetails.size() > 0) {
            //拿物品成功
            if (starSkuDetails.get(0).getProductId().equals(purchase.getSkus().get(0))) {
                Logger.d("缓存里面有推荐商品详情");
                priceAmountMicros = starSkuDetails.get(0).getPrice_amount_micros();
                priceCurrencyCode = starSkuDetails.get(0).getPrice_currency_code();
                priceStr = starSkuDetails.get(0).getPrice();
            }
        }

        // A non-empty currency code is taken as the sign that the cache matched; a matching cached
        // entry with an empty currency also falls through to the query.
        if (!TextUtils.isEmpty(priceCurrencyCode)) {
            Logger.d("直接验单");
            String productId = "";
            if (support_product_type) {
                Logger.d("使用了新版本的api验单");
                productId = purchase.getProducts().get(0);
            } else {
                Logger.d("使用了老版本的api验单");
                productId = purchase.getSkus().get(0);
            }
            //直接进行验单
            StarUnionSDK.getInstance().orderVerify(cpOrderId,
                    "",
                    productId,
                    purchase.getPurchaseToken(),
                    purchase.getOriginalJson(),
                    priceAmountMicros,
                    priceCurrencyCode,
                    priceStr, new OnVerifyListener() {
                        @Override
                        public void result(VerifyResponse response) {
                            if (response != null) {
                                if (TextUtils.isEmpty(response.getCp_order_id())) {
                                    notifyPaySuccess(purchase, cpOrderId, response.getCp_product_id(), 1);
                                } else {
                                    notifyPaySuccess(purchase, response.getCp_order_id(), response.getCp_product_id(), 1);
                                }
                                if (!response.isSand_box()) {
                                    try {
                                        double total_price = response.getUsd_price();
                                        StarUnionEvent.getInstance().trackPay(mActivity, total_price + "", response.getProduct_id(), response.getProduct_id(), "", "USD", response.getOrder_id());
                                        ThirdFB.getInstance().purchase("USD", response.getProduct_id(), total_price, "", response.getTrans_date());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void failed(int errorCode, String errorMsg) {

                        }
                    });
        } else {

            // Without a cached price, the details are fetched with the API that init detected,
            // then the purchase is verified with the store's price.
            Logger.d("获取商品详情后验单");
            if (!support_product_type) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                List<String> skuList = new ArrayList<>();
                skuList.add(purchase.getSkus().get(0));
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                            Logger.d(result.getResponseCode() + "," + result.getDebugMessage());
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The query names a single id, and each non-null detail returned
                                // triggers its own verify call with that detail's price.
                                if (skuDetailsList.size() > 0) {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        // A null entry ends the loop with no verification or
                                        // callback.
                                        if (skuDetails == null) {
                                            return;
                                        }
                                        long priceAmountMicros = skuDetails.getPriceAmountMicros();
                                        String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
                                        String priceStr = skuDetails.getPrice();
                                        StarUnionSDK.getInstance().orderVerify(cpOrderId,
                                                "",
                                                purchase.getSkus().get(0),
                                                purchase.getPurchaseToken(),
                                                purchase.getOriginalJson(),
                                                priceAmountMicros,
                                                priceCurrencyCode,
                                                priceStr, new OnVerifyListener() {
                                                    @Override
                                                    public void result(VerifyResponse response) {
                                                        if (response != null) {
                                                            if (TextUtils.isEmpty(response.getCp_order_id())) {
                                                                notifyPaySuccess(purchase, cpOrderId, response.getCp_product_id(), 1);
                                                            } else {
                                                                notifyPaySuccess(purchase, response.getCp_order_id(), response.getCp_product_id(), 1);
                                                            }
                                                            if (!response.isSand_box()) {
                                                                try {
                                                                    double total_price = response.getUsd_price();
                                                                    StarUnionEvent.getInstance().trackPay(mActivity, total_price + "", response.getProduct_id(), response.getProduct_id(), "", "USD", response.getOrder_id());
                                                                    ThirdFB.getInstance().purchase("USD", response.getProduct_id(), total_price, "", response.getTrans_date());
                                                                } catch (Throwable e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void failed(int errorCode, String errorMsg) {

                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    });
                }
            } else {
                Logger.d("需要使用新api获取商品详情后验单！！");
                List<QueryProductDetailsParams.Product> skuNews = new ArrayList<>();
                QueryProductDetailsParams.Product skuNew = QueryProductDetailsParams.Product.newBuilder().setProductId(purchase.getProducts().get(0)).setProductType(BillingClient.ProductType.INAPP).build();
                skuNews.add(skuNew);
                QueryProductDetailsParams.Builder params =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(skuNews);
                billingClient.queryProductDetailsAsync(
                        params.build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetails) {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // An empty result returns with no verification or callback.
                                    if (skuDetails.size() == 0) {
                                        return;
                                    }
                                    // Only the first returned detail is used; its one-time offer
                                    // supplies the price micros, currency and price string.
                                    ProductDetails skuDetail = skuDetails.get(0);
                                    StarUnionSDK.getInstance().orderVerify(cpOrderId,
                                            "",
                                            purchase.getProducts().get(0),
                                            purchase.getPurchaseToken(),
                                            purchase.getOriginalJson(),
                                            skuDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros(),
                                            skuDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                                            skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                                            new OnVerifyListener() {
                                                @Override
                                                public void result(VerifyResponse response) {
                                                    if (response != null) {
                                                        if (TextUtils.isEmpty(response.getCp_order_id())) {
                                                            notifyPaySuccess(purchase, cpOrderId, response.getCp_product_id(), 1);
                                                        } else {
                                                            notifyPaySuccess(purchase, response.getCp_order_id(), response.getCp_product_id(), 1);
                                                        }
                                                        if (!response.isSand_box()) {
                                                            try {
                                                                double total_price = response.getUsd_price();
                                                                StarUnionEvent.getInstance().trackPay(mActivity, total_price + "", response.getProduct_id(), response.getProduct_id(), "", "USD", response.getOrder_id());
                                                                ThirdFB.getInstance().purchase("USD", response.getProduct_id(), total_price, "", response.getTrans_date());
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void failed(int errorCode, String errorMsg) {

                                                }
                                            });
                                }

                            }
                        });
            }
        }
    }

    /**
     * Builds a JSON with code 20000, the game order id, the game product id and the purchase's
     * original JSON. It calls paySuccess when isSdkFlag is 1 and payComplete otherwise.
     * handlePurchase passes 0 before verification and the verify callbacks pass 1, so one purchase
     * can produce payComplete and then paySuccess.
     */
    private void notifyPaySuccess(Purchase purchase, String cp_order_id, String cp_product_id, int isSdkFlag) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 20000);
            jsonObject.put("cp_order_id", cp_order_id);
            jsonObject.put("cp_product_id", cp_product_id);
            // data holds the purchase JSON as a string value, so the receiver has to parse it a
            // second time.
            jsonObject.put("data", purchase.getOriginalJson());
            if (payListener != null) {
                if (isSdkFlag == 1) {
                    payListener.paySuccess(jsonObject.toString());
                } else {
                    payListener.payComplete(jsonObject.toString());
                }
            }
        } catch (Throwable e) {
            // JSON errors and exceptions thrown by the listener are only logged.
            e.printStackTrace();
        }
    }
}
