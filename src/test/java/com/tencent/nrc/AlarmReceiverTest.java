/*
 * Checks that AlarmReceiver starts OBBDownloaderService only when the expansion file is missing
 * from the app's OBB directory. When the licence check refuses, the service stops itself without
 * writing anything.
 */
package com.tencent.nrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmStartsDownloaderWhoseLicenceIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());

        OBBDownloaderService service = Robolectric.buildService(OBBDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // File.list() returns null for a path that is not a directory, so this shows the OBB
        // directory was never created.
        assertEquals(null, b_2.obbDir(app).list());
    }

    @Test
    public void noDownloadWhenTheExpansionFileIsThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File obbDir = b_2.obbDir(app);
        assertTrue(obbDir.mkdirs());
        // An empty file named main.1.<package>.obb is enough to keep the receiver from starting
        // the service.
        assertTrue(new File(obbDir, "main.1." + app.getPackageName() + ".obb").createNewFile());
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
