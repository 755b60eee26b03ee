/*
 * Tests the location permission flow. PermissionChecker checks grants directly, and its request
 * path starts PermissionActivity with an intent that carries the permission, request code,
 * sequence tag and method id. The activity asks the system and, when the result's request code
 * matches, logs each permission's outcome under the MSDK tag, then finishes. Outcomes are read
 * back from ShadowLog.
 */
package com.tencent.gcloud.msdk.lbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Joins every MSDK-tagged message with newlines, so a test can search all the output with
     * contains.
     */
    private static String log() {
        return ShadowLog.getLogsForTag("MSDK").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void checkPermissionAnswersGrantedAndDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionChecker.checkPermission(RuntimeEnvironment.getApplication(),
                Manifest.permission.ACCESS_FINE_LOCATION, "s1"));
        assertFalse(PermissionChecker.checkPermission(RuntimeEnvironment.getApplication(),
                Manifest.permission.ACCESS_COARSE_LOCATION, "s1"));
    }

    @Test
    public void requestAsksFineAndCoarseAndHandsMatchingResultToLbs() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Passes the permission, request code 7, sequence tag seq9 and method id 1211; all of them
        // travel in the started intent.
        PermissionChecker.requestPermissions(game, Manifest.permission.ACCESS_FINE_LOCATION, 7, "seq9", 1211);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());

        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // Asking for fine location also asks for coarse, in that order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        // Request code 8 does not match the 7 that was sent, so nothing is logged for method 1211.
        screen.onRequestPermissionsResult(8, request.requestedPermissions, new int[] {0, 0});
        assertFalse(log().contains("methodID 1211"));

        // Permissions pair with grant results by index: fine is granted and coarse is denied.
        screen.onRequestPermissionsResult(7, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(log().contains("[ seq9 ] methodID 1211, requestCode 7, "
                + Manifest.permission.ACCESS_FINE_LOCATION + " granted"));
        assertTrue(log().contains(Manifest.permission.ACCESS_COARSE_LOCATION + " denied"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void intentWithoutPermissionFinishesAtOnce() {
        // With no permission in the intent, the activity finishes during setup and requests
        // nothing.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, new Intent()).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(null, shadowOf(screen).getLastRequestedPermission());
    }
}
