/*
 * Runs a three-step Twitter OAuth 1.0a sign-in and passes the resulting access token to a
 * listener. startOauth reads the base URL and consumer credentials from meta-data and fetches a
 * request token on a background thread. Back on the main thread, it shows the authorize page in a
 * WebView inside a dialog. When the page redirects to CALLBACK_URL, the verifier is exchanged for
 * an access token on another background thread. Both network calls go through post, which signs
 * the request with signature and encode and parses the form-encoded reply into a sorted map.
 * Listener calls made after background work are posted to the main looper.
 */
package com.star.union.starunion.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.star.union.network.utils.Logger;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Twitter OAuth 1.0a 网页授权：request_token → 网页授权 → access_token。
 * 服务地址与 consumer key/secret 来自 AndroidManifest 的 meta-data
 */
public class TwitterOauth {

    public interface TwitterOAuthListener {
        void onSuccess(String token);

        /** code 为 -99 表示用户取消授权 */
        void onFail(Integer code, String msg);
    }

    /**
     * Sent as oauth_callback and matched by prefix in the WebView, so both uses depend on this one
     * value.
     */
    public static final String CALLBACK_URL = "starunion-twitter://callback";

    private static TwitterOauth instance;

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Bound to the main looper, so the dialog and the listener callbacks run on the UI thread
     * while the HTTP calls do not.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public synchronized static TwitterOauth getInstance() {
        if (instance == null) {
            instance = new TwitterOauth();
        }
        return instance;
    }

    public void startOauth(Activity activity, TwitterOAuthListener listener) {
        String baseUrl = StarUnionUtil.readMetaDataFromApplication(activity, "com.elvator.sdk.twitter_base_url");
        String consumerKey = StarUnionUtil.readMetaDataFromApplication(activity, "com.elvator.sdk.twitter_consumer_key");
        String consumerSecret = StarUnionUtil.readMetaDataFromApplication(activity, "com.elvator.sdk.twitter_consumer_secret");
        // Any missing setting fails at once with -1 on the caller's thread, before any network
        // call.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            listener.onFail(-1, "twitter settings missing");
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // post adds its oauth_* entries to this same map and builds the Authorization
                // header from it in sorted key order.
                Map<String, String> params = new TreeMap<>();
                params.put("oauth_callback", CALLBACK_URL);
                // No token secret exists at this step, so only the consumer secret part of the
                // signing key is filled. A non-2xx reply throws, and the catch below reports it as
                // -1 with the status code and body.
                Map<String, String> requestToken = post(baseUrl + "oauth/request_token", params, consumerKey, consumerSecret, "");
                mainHandler.post(() -> showAuthorize(activity, baseUrl, consumerKey, consumerSecret, requestToken, listener));
            } catch (Exception e) {
                mainHandler.post(() -> listener.onFail(-1, e.getMessage()));
            }
        });
    }

    /**
     * 在 WebView 中打开授权页，拦截回调地址
     */
    private void showAuthorize(Activity activity, String baseUrl, String consumerKey, String consumerSecret,
                               Map<String, String> requestToken, TwitterOAuthListener listener) {
        Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        dialog.setContentView(webView);
        // Only a real cancel, such as the back key or a tap outside, triggers this. The dismiss()
        // in the callback branch does not, so a completed redirect is not also reported as -99.
        dialog.setOnCancelListener(d -> listener.onFail(-99, "user cancel"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other URL itself, including the
                // authorize page's own navigation.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                // A callback URL without oauth_verifier is treated as the user declining.
                if (TextUtils.isEmpty(verifier)) {
                    listener.onFail(-99, "user cancel");
                    return true;
                }
                Executors.newSingleThreadExecutor().execute(() -> {
                    try {
                        Map<String, String> params = new TreeMap<>();
                        params.put("oauth_token", requestToken.get("oauth_token"));
                        params.put("oauth_verifier", verifier);
                        // Signed with the request token's secret. Only the reply's oauth_token
                        // reaches onSuccess; screen_name is only logged.
                        Map<String, String> accessToken = post(baseUrl + "oauth/access_token", params, consumerKey,
                                consumerSecret, requestToken.get("oauth_token_secret"));
                        Logger.d("Twitter授权用户：" + accessToken.get("screen_name"));
                        mainHandler.post(() -> listener.onSuccess(accessToken.get("oauth_token")));
                    } catch (Exception e) {
                        mainHandler.post(() -> listener.onFail(-1, e.getMessage()));
                    }
                });
                return true;
            }
        });
        // The request token from startOauth identifies this authorization in the page URL.
        webView.loadUrl(baseUrl + "oauth/authorize?oauth_token=" + requestToken.get("oauth_token"));
        dialog.show();
    }

    /**
     * 带 OAuth 签名头（HMAC-SHA1）的 POST，返回表单格式的应答
     */
    private Map<String, String> post(String url, Map<String, String> params, String consumerKey,
                                     String consumerSecret, String tokenSecret) throws Exception {
        // These entries are added to the caller's map, so the map passed in is changed.
        // oauth_signature is added last, after signing over all the other entries.
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_nonce", StarUnionUtil.random(32));
        params.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch, as OAuth timestamps require.
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        params.put("oauth_signature", signature("POST", url, params, consumerSecret, tokenSecret));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // "OAuth " is six characters long, so the comma separator goes before every entry
            // except the first.
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(encode(entry.getKey())).append("=\"").append(encode(entry.getValue())).append('"');
        }
        Request request = new Request.Builder().url(url).header("Authorization", header.toString())
                .post(RequestBody.create(new byte[0], null)).build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(response.code() + " " + body);
            }
            Map<String, String> result = new TreeMap<>();
            // Prefixing '?' lets Uri parse the form reply as a query string. For example,
            // oauth_token=a&oauth_token_secret=b becomes a map of those two names to a and b.
            Uri uri = Uri.parse("?" + body);
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
            return result;
        }
    }

    /**
     * Builds the OAuth base string as METHOD&enc(url)&enc(sorted key=value pairs joined by &). It
     * signs that string with HMAC-SHA1 under the key enc(consumerSecret)&enc(tokenSecret) and
     * returns the result as Base64 without line breaks.
     */
    public static String signature(String method, String url, Map<String, String> params, String consumerSecret,
                                   String tokenSecret) throws Exception {
        StringBuilder paramStr = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping this key lets a map that already carries a signature be signed again. post
            // calls this method before adding the signature.
            if (!entry.getKey().equals("oauth_signature")) {
                if (paramStr.length() > 0) {
                    paramStr.append('&');
                }
                paramStr.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        String base = method + "&" + encode(url) + "&" + encode(paramStr.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * URLEncoder does form encoding, so the replacements turn its output into percent-encoding.
     * For example, "a b*~" becomes "a+b*%7E" and then "a%20b%2A~". A literal '+' in the input was
     * already encoded as %2B, so only spaces change. Null is encoded as an empty value.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
