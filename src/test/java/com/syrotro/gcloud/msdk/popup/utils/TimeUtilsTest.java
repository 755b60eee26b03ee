/*
 * Checks, on Robolectric's controllable clock, that TimeUtils turns a server time stamp into a
 * running clock: initStart marks when the request leaves, initEnd takes the server's answer, and
 * currentTime adds the time since the request's midpoint.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void currentTimeFollowsServerOffsetFromTheMiddleOfTheRequest() {
        TimeUtils.initStart();
        long start = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        TimeUtils.initEnd(1_000_000L);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        // the server time stands for the middle of the 200 ms round trip; 150 ms passed since then
        assertEquals(1_000_000L + 150L, TimeUtils.currentTime());
        // Confirms the shadow clock moved by exactly 200 + 50 ms, so real time passing during the
        // test does not blur the 150 ms checked above.
        assertEquals(start + 250L, SystemClock.elapsedRealtime());
    }
}
