// Stand-in for Google Play services on the device: the installed package and its games sign-in
// screen, which the user leaves signed in as the player it holds, or cancels.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowActivity;

public class GamesSignIn {
    static final String GMS = "com.google.android.gms";
    static final String SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    public final String playerId = "g-1001";
    public final String displayName = "Ivan";

    /** Installs Google Play services, as on a device that has them. */
    public static GamesSignIn install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = GMS;
        shadowOf(app.getPackageManager()).installPackage(gms);
        return new GamesSignIn();
    }

    /** The user leaves the sign-in screen the activity opened: signed in, or cancelled. */
    public void leave(Activity activity, boolean signedIn) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen == null || !SIGN_IN.equals(screen.intent.getAction()) || !GMS.equals(screen.intent.getPackage()))
            throw new IllegalStateException("no sign-in screen is open: " + (screen == null ? null : screen.intent));
        Intent result = signedIn ? new Intent().putExtra("player_id", playerId).putExtra("display_name", displayName) : null;
        shadowOf(activity).receiveResult(screen.intent, signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }
}
