/*
 * Launches SplashActivity and checks that its version label ends in "1.0.3". It then lets 700 ms
 * pass on its looper, after which WRITE_EXTERNAL_STORAGE must have been requested. The two tests
 * then answer that prompt as granted or as denied and check whether the activation screen opens.
 */
package com.belvedex.keyboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.belvedex.keyboard.app.activity.ActivationCodeActivity;
import com.belvedex.keyboard.app.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity launchAndWait() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The label only has to end with the version, so any prefix is accepted.
        assertTrue(((TextView) splash.findViewById(R.id.version_tv)).getText().toString().endsWith("1.0.3"));
        // The storage request happens only after this delay on the main looper.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Removes the prompt intent so the next started intent is the activation screen or null.
        shadowOf(splash).getNextStartedActivity(); // the permission prompt
        return splash;
    }

    @Test
    public void grantedStoragePermissionOpensActivationScreen() {
        SplashActivity splash = launchAndWait();

        shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, and 101 is passed as the request code, as in
        // AppStart.
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivationCodeActivity.class.getName(), next.getComponent().getClassName());
        // After starting the activation screen, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedStoragePermissionKeepsSplash() {
        SplashActivity splash = launchAndWait();
        // -1 is PackageManager.PERMISSION_DENIED. A denial shows a toast, starts nothing and
        // leaves the splash open.
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});

        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
