/*
 * Robolectric tests check that the splash screen hands over to MainActivity in two cases: with
 * both Bluetooth permissions granted up front, and after its permission request is answered with
 * denials. The first test also opens the home screen from the started intent, prints the device
 * labels and each grid entry's name, and expects exactly three entries. The second test first
 * checks what the splash screen asked for, then feeds it the refusal.
 */
package com.nortatra.violetshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the splash activity is created; the second test
        // instead leaves them ungranted and answers the request itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // Advancing the main looper's clock by two seconds runs any main-thread work the splash
        // screen posted with a delay of up to that long, before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the splash screen started is reused, so MainActivity receives the same extras
        // it would get in the app.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridLayout grid = home.findViewById(R.id.gridLayout);
        System.out.println("frequency device: " + ((TextView) home.findViewById(R.id.bledevice)).getText());
        System.out.println("scanner device:   " + ((TextView) home.findViewById(R.id.bledevices)).getText());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("basic program:    " + ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText());
        }
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void refusedPermissionsStillOpenHomeScreen() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Index 1 must be the connect permission; the two denials passed below are matched to the
        // requested permissions by position.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[1]);
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
