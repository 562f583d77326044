// Stand-in for the device and its user: the program that starts the game on Robolectric (the
// README's start command). It launches the launcher activity, brings up and sizes the game
// surface, lets the frame timer tick, touches the screen once, then pauses, stops and destroys
// the activity, printing the app's log and the engine's calls.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.ralvanex.acountry.GameMain;
import com.ralvanex.server.SocialServers;
import com.ralvanex.west3d.West3D;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println("FAILED: " + failure.getMessage() + "\n" + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("=== the device: Google Play services (advertising id, games sign-in), the Play Store's billing, head tracking, Facebook's hosts on this machine");
        SocialServers servers = new SocialServers(Map.of());
        FacebookHosts.install(servers.url("fb"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AdvertisingIdService.install(RuntimeEnvironment.getApplication());
        GamesSignIn.install(RuntimeEnvironment.getApplication());
        new PlayStore(RuntimeEnvironment.getApplication()).install();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.amazon.headtracking", true);

        System.out.println("=== start the launcher activity");
        ActivityController<West3D> controller = Robolectric.buildActivity(West3D.class).setup();

        System.out.println("=== the window's surface appears");
        SurfaceView view = GameMain.instance().getCountryView();
        Device.createSurface(view, 1280, 800);

        System.out.println("=== the frame timer ticks for 150 ms");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        System.out.println("=== a touch");
        long now = SystemClock.uptimeMillis();
        // Only the ACTION_DOWN of the touch is sent. A real device always ends a touch with
        // ACTION_UP or ACTION_CANCEL, so here the view never sees the finger lift.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 640, 400, 0));

        System.out.println("=== pause, stop, destroy");
        controller.pause().stop();
        Device.destroySurface(view);
        controller.destroy();
        servers.close();
        System.out.println("=== done");
    }
}
