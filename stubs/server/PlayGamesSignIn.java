/*
 * Stand-in for the Play Games sign-in service (part of the Play Services app, absent under Robolectric): a
 * Robolectric shadow of GoogleSignInClient.silentSignIn, applied in robolectric.properties. It answers with the
 * player signed in on the device, or with the status the service would give when there is none.
 */
package stubs;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class PlayGamesSignIn {

    /** the player signed in on the device, or null */
    public static GoogleSignInAccount player;

    /** the status answered when no player is signed in (4: sign-in required, 12501: cancelled) */
    public static int status = 4;

    /** signs a player in; the server auth code names the player as the platform's tokens do */
    public static void signIn(String playerId) throws Exception {
        player = GoogleSignInAccount.zab(new JSONObject().put("id", playerId)
                .put("serverAuthCode", playerId + "." + System.nanoTime()).put("expirationTime", Long.MAX_VALUE / 1000)
                .put("obfuscatedIdentifier", playerId).put("grantedScopes", new org.json.JSONArray()).toString());
    }

    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        // Unlike the real client, this never reaches Play Services; it answers from the static
        // fields alone.
        return player != null ? Tasks.forResult(player) : Tasks.forException(new ApiException(new Status(status)));
    }
}
