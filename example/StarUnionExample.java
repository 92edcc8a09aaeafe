/*
 * Runs the account plug-in as a host game would, under Robolectric, against local platform,
 * Twitter and chat servers. Each job goes through job(), which prints a header, resets the
 * callback count, runs one step and pumps the main looper until callbacks arrive. Every listener
 * and pay callback reaches one dynamic proxy that counts and prints it, so received is the state
 * the proxy and job() share. Sign-in screens are answered by taking the started intent or dialog
 * from the Robolectric shadows and feeding a hand-built result back to the plug-in. The servers,
 * the package signature and the activity are set up before the SDK and plug-in are initialised,
 * and the servers are shut down last.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.elvator.chat.sdk.activity.chat.NewChatActivity;
import com.elvator.chat.sdk.entity.Message;
import com.android.billingclient.api.PlayStore;
import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.starunion.third.StarFirebaseMessagingService;
import com.star.union.starunion.third.SuAccount;
import com.vk.api.sdk.internal.VKInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Collections;

import stubs.ChatServer;
import stubs.PlatformServer;
import stubs.PlayGamesSignIn;
import stubs.TwitterServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: a game that starts the plug-in against the stand-ins, drives each job once and
 * prints what its listeners receive. Run with: mvn -B -ntp -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class StarUnionExample {

    /**
     * The one application instance that the servers, the SDK and the plug-in are all started
     * against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in run(); it is passed to plugin.init and share, and startedForResult() reads the
     * screens started from it.
     */
    private Activity activity;
    private final SuAccount plugin = new SuAccount();
    /**
     * Callbacks seen since the current job began; the proxy increments it and job() waits for it
     * to leave 0.
     */
    private int received;

    /** the game's listener and pay listener: each callback is printed */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IStarUnionListener.class, OnPayListener.class}, (proxy, method, args) -> {
                // Counted before printing, so job() stops waiting at the first callback from
                // either interface.
                received++;
                StringBuilder line = new StringBuilder("  <- " + method.getName());
                // A callback with no arguments gives null args, hence the empty array; an
                // AccountInfo whose id is 7 prints as " account 7", and any other argument prints
                // through its toString.
                for (Object arg : args == null ? new Object[0] : args) {
                    line.append(' ').append(arg instanceof AccountInfo ? "account " + ((AccountInfo) arg).getAccount_id() : arg);
                }
                System.out.println(line);
                // Every method returns null, which works for void methods; a method with a
                // primitive return type would throw NullPointerException here.
                return null;
            });

    /**
     * All jobs run in order in one test and share the plug-in's state, so their order is part of
     * what gets printed.
     */
    @Test
    public void run() throws Exception {
        // Grants INTERNET on the shadow application so that code checking the permission finds it
        // granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // The products and push statuses of this server are read later in run().
        PlatformServer platform = new PlatformServer().start(app, 1001);
        // Later, approve() turns the authorize page's URL into the URL handed to that page's
        // WebViewClient.
        TwitterServer twitter = new TwitterServer("tw-consumer", "tw-secret").start(app);
        // Creates VKInitProvider explicitly before the vk login job.
        Robolectric.setupContentProvider(VKInitProvider.class);
        // Gives the app's package info a signature before the activity and the SDK are started.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        // setup() takes the activity through create, start and resume before the plug-in starts
        // screens from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        StarUnionSDK.getInstance().init(app);
        // The proxy implements IStarUnionListener, so this cast holds; the same object is later
        // cast to OnPayListener for pay.
        StarUnionSDK.getInstance().getElvaTorListeners().add((IStarUnionListener) listener);
        plugin.init(app, activity);

        // Each login takes a channel name and a number, used as they stand: 3 for logins, 4 for
        // verifyAccount and 1 for the gpg bind.
        job("guest login", () -> plugin.login("tourist", 3));
        job("new guest account", plugin::loginNewAccount);
        // No sign-in screen is shown. The request code of the intent the plug-in started is echoed
        // back with a successful result for user g-1.
        job("google login", () -> {
            plugin.login("google", 3);
            plugin.onActivityResult(startedForResult().requestCode, Activity.RESULT_OK, googleSignIn("g-1"));
        });
        // The same g-1 result answers the verify request, so it is checked against the account
        // that just logged in.
        job("google verify", () -> {
            plugin.verifyAccount("google", 4);
            plugin.onActivityResult(startedForResult().requestCode, Activity.RESULT_OK, googleSignIn("g-1"));
        });
        // The request is read back out of the started intent, so the token carries the request's
        // application id and permissions.
        job("facebook login", () -> {
            plugin.login("facebook", 3);
            ShadowActivity.IntentForResult screen = startedForResult();
            LoginClient.Request request = screen.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                    .getParcelable(LoginFragment.EXTRA_REQUEST);
            // Only the token string, app id, user id and permissions are given; the remaining
            // AccessToken fields stay null.
            plugin.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                    LoginClient.Result.createTokenResult(request, new AccessToken("fb-1.token", request.getApplicationId(),
                            "fb-1", request.getPermissions(), null, null, null, null, null, null))));
        });
        // Finds the authorize dialog's WebView and passes the server's approval URL for tw-1 to
        // its WebViewClient, as if the page had redirected.
        job("twitter login", () -> {
            plugin.login("twitter", 3);
            WebView page = authorizePage();
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    twitter.approve(shadowOf(page).getLastLoadedUrl(), "tw-1"));
        });
        // The started screen's request code is echoed with a SUCCESS result holding token and user
        // id.
        job("line login", () -> {
            plugin.login("line", 3);
            ShadowActivity.IntentForResult screen = startedForResult();
            plugin.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_RESULT,
                    new LineLoginResult(LineLoginResult.ResponseCode.SUCCESS, "line-1.token", "line-1", null, null)));
        });
        // The vk result is plain intent extras: access_token, user_id and email.
        job("vk login", () -> {
            plugin.login("vk", 3);
            ShadowActivity.IntentForResult screen = startedForResult();
            plugin.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra("access_token", "vk-1.token").putExtra("user_id", "1").putExtra("email", "vk@example.com"));
        });
        // isBindChannel(12) is printed before the gpg login and again after it; PlayGamesSignIn is
        // signed in first, so the login finds player-1.
        job("gpg bind on the vk account", () -> {
            System.out.println("  isBindChannel(12) before: " + plugin.isBindChannel(12));
            PlayGamesSignIn.signIn("player-1");
            plugin.login("gpg", 1);
        });
        // Printed after the job's idling, so any change that callbacks bring is already in place.
        System.out.println("  isBindChannel(12) after: " + plugin.isBindChannel(12));
        // If no callback arrives, job() waits its full 300 rounds (about 3 s) before going on.
        job("unknown channel", () -> plugin.login("weibo", 3));

        // The game's product ids map to store ids; the store then lists those ids with prices in
        // micros, e.g. 990000 / 1,000,000 = 0.99 USD, matching the platform's 0.99.
        platform.getProducts().put("cp.gem", new PlatformServer.Product("gem_100", 1, 0.99));
        platform.getProducts().put("cp.vip", new PlatformServer.Product("vip_month", 2, 4.99));
        PlayStore.addProduct("gem_100", BillingClient.ProductType.INAPP, "100 gems", 990000, "USD");
        PlayStore.addProduct("vip_month", BillingClient.ProductType.SUBS, "VIP month", 4990000, "USD");
        job("pay (the store's user does not pay)", () ->
                plugin.pay("google", "cp.gem", "cp-order-1", "server-1", "role-1", (OnPayListener) listener));
        // Detail queries take the game's ids (cp.gem, cp.vip), not the store's.
        job("sku details", () -> plugin.loadAllSku(Collections.singletonList("cp.gem")));
        job("subscription details", () -> plugin.loadSubsDetail(Collections.singletonList("cp.vip")));
        job("share", () -> {
            // Share is checked by taking the next screen started for result on the host activity
            // and printing its component.
            plugin.share(activity, "web");
            System.out.println("  share dialog: " + shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
        });
        // One agent message is queued before the chat screen opens, so the screen has something to
        // show.
        ChatServer chat = new ChatServer("S-1", "C-1").start(app);
        // msg_type 1 is MSG_TEXT in NewChatActivity.
        chat.push(new JSONObject().put("message_id", "m-1").put("msg_type", 1).put("sender", "agent-1")
                .put("name", "Agent").put("content", "Hello, how can I help?"));
        job("chat screen", () -> {
            // The screen loads its session and history on its own, so the loop idles until the
            // adapter has data or 300 rounds pass.
            NewChatActivity screen = Robolectric.buildActivity(NewChatActivity.class).setup().get();
            for (int i = 0; i < 300 && screen.getAdapter().getData().isEmpty(); i++) {
                idle();
            }
            for (Message message : screen.getAdapter().getData()) {
                System.out.println("  shown: " + message.name + ": " + message.content);
            }
            ((EditText) screen.findViewById(com.elvator.chat.sdk.R.id.edit_msg)).setText("My order is missing");
            screen.findViewById(com.elvator.chat.sdk.R.id.btn_send).performClick();
            // Waits until the chat server holds at least two received items, or 300 rounds pass.
            for (int i = 0; i < 300 && chat.getReceived().size() < 2; i++) {
                idle();
            }
            System.out.println("  the chat server received: " + chat.getReceived());
        });
        // setupService runs the service's onCreate; onNewToken and onMessageReceived are then
        // called directly.
        StarFirebaseMessagingService push = Robolectric.setupService(StarFirebaseMessagingService.class);
        job("push token", () -> push.onNewToken("fcm-token-1"));
        job("push with unread customer-service messages", () -> {
            Bundle message = new Bundle();
            message.putString("google.message_id", "push-1");
            // The body is a JSON string with unread set to 2.
            message.putString("body", "{\"unread\":2}");
            push.onMessageReceived(new RemoteMessage(message));
        });
        // Read after the push job's idling, so it reflects that job.
        System.out.println("  platform push status of push-1: " + platform.getPushStatuses().get("push-1")
                + ", chat server push tokens: " + chat.getPushTokens());
        // All three servers are stopped after the last job.
        platform.getServer().shutdown();
        twitter.getServer().shutdown();
        chat.getServer().shutdown();
    }

    /** what Google's sign-in screen hands back for the user */
    private static Intent googleSignIn(String user) throws Exception {
        // The account is built through zab from a JSON string. Long.MAX_VALUE / 1000 is the
        // largest value that can be multiplied by 1000 without overflowing a long.
        return new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab(new JSONObject().put("id", user)
                        .put("tokenId", user + ".token").put("email", user + "@example.com")
                        .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", user)
                        .put("grantedScopes", new org.json.JSONArray()).toString()));
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so job bodies can call methods that
     * declare throws Exception.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** one job: its call, then the callbacks it brings within a few seconds */
    private void job(String name, Step step) throws Exception {
        System.out.println("== " + name);
        // Reset before the step runs, so only callbacks arriving from here on end the wait.
        received = 0;
        step.run();
        // Waits for a first callback for at most 300 rounds of a looper idle plus 10 ms (about 3
        // s). It then always idles 30 more rounds (about 0.3 s), so follow-up callbacks print
        // under this job's header.
        for (int i = 0; i < 300 && received == 0; i++) {
            idle();
        }
        for (int i = 0; i < 30; i++) {
            idle();
        }
    }

    /**
     * Runs everything due on the main looper, then sleeps 10 ms so that other threads can post
     * more work.
     */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Polls without a limit until the host activity has started a screen for result; each call
     * consumes one such intent.
     */
    private ShadowActivity.IntentForResult startedForResult() throws InterruptedException {
        ShadowActivity.IntentForResult screen;
        while ((screen = shadowOf(activity).getNextStartedActivityForResult()) == null) {
            idle();
        }
        return screen;
    }

    /**
     * Polls without a limit for the latest dialog and takes the first child of its content view as
     * the WebView.
     */
    private WebView authorizePage() throws InterruptedException {
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()) == null) {
            idle();
        }
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
