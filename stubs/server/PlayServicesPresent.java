/*
 * Stand-in for the Play Services app being installed (it is absent under Robolectric): a Robolectric shadow of
 * GoogleApiAvailability, applied in robolectric.properties.
 */
package stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real check inspects the device.
        return ConnectionResult.SUCCESS;
    }
}
