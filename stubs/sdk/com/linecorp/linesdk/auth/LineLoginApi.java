/*
 * Stand-in for the LINE SDK (not served by any registry here): the login screen's Intent, and the result read
 * back from the Intent that screen returns (EXTRA_RESULT holds a LineLoginResult).
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public class LineLoginApi {

    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";

    public static final String EXTRA_RESULT = "line_login_result";

    /**
     * Targets this app's own package, not the LINE SDK's login activity.
     */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .setPackage(context.getPackageName())
                .putExtra("channel_id", channelId)
                .putExtra("params", params);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        LineLoginResult result = data == null ? null : (LineLoginResult) data.getSerializableExtra(EXTRA_RESULT);
        if (result == null) {
            return new LineLoginResult(LineLoginResult.ResponseCode.INTERNAL_ERROR, null, null, null, "no login result");
        }
        return result;
    }
}
