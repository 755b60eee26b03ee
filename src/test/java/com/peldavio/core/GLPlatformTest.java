/*
 * Checks that starting the game activity loads the native core and fetches the module switches for
 * this app's client key from the server named in the manifest metadata. It also checks the rules a
 * stored switch config follows. A module is on only when it is enabled and inside its start and
 * end window. The last entry for a module decides. Unknown modules and apps default to on. The
 * first test serves the switch list from a local HTTP server and polls for it, because the
 * switches are not yet stored when activity setup returns.
 */
package com.peldavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import testing.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class GLPlatformTest {
    /**
     * Client key under which the fetched switches are expected to be stored, and which the request
     * must send as its id query parameter.
     */
    private static final String APP_ID = "awnrcclientkey";

    @Test
    public void startUpLoadsTheCoreAndFetchesTheSwitchesOfEachChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // One module is switched off and one on, so the test can tell a fetched config apart
            // from the default, under which every module reads as on.
            server.answer("/api/switch/com.tencent.nrc/android", 200,
                    "[{\"module\":\"GLShare\",\"enabled\":false},{\"module\":\"GLSend\",\"enabled\":true}]", 0);
            // The server URL has to be in the metadata before setup, because the fetch that setup
            // starts reads it from there.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("PeldaVio.Server", server.url(""));

            Robolectric.buildActivity(GameActivity.class).setup();
            // Polls up to 100 times 50 ms, about 5 s, while GLShare still reads on (the default
            // for an app with no config), and stops as soon as the fetched false arrives.
            for (int i = 0; i < 100 && GLConfigManager.getModuleSwitcher(APP_ID, "GLShare"); i++) {
                Thread.sleep(50);
            }
            assertFalse(GLConfigManager.getModuleSwitcher(APP_ID, "GLShare"));
            assertTrue(GLConfigManager.getModuleSwitcher(APP_ID, "GLSend"));
            // Only the prefix is checked, because the ts value changes with every run.
            assertTrue(server.lastQuery.startsWith("id=" + APP_ID + "&ts="));
        }
        // Checked after the server is closed: loading the core library is expected to set this
        // flag and to log the attempt under the GLSDK tag.
        assertTrue(GLPlatform.mIsLoadedSO);
        assertTrue(ShadowLog.getLogsForTag("GLSDK").stream().anyMatch(l -> l.msg.contains("try to load PeldaVioCore.so")));
    }

    @Test
    public void switchFollowsEnabledAndTimeWindowAndTheLastEntryDecides() {
        // Times one hour before and after now, in the pattern and default locale the window fields
        // are written in, so now always falls inside the first window and before the second.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String past = format.format(new Date(System.currentTimeMillis() - 3_600_000L));
        String future = format.format(new Date(System.currentTimeMillis() + 3_600_000L));
        // GLShare's window contains now; GLSend's window lies wholly in the future, so it must
        // read off even though it is enabled; Other is listed twice, on and then off.
        GLConfigManager.putModuleSwitcher("a1", "[{\"module\":\"GLShare\",\"enabled\":true,\"start\":\"" + past
                + "\",\"end\":\"" + future + "\"},"
                + "{\"module\":\"GLSend\",\"enabled\":true,\"start\":\"" + future + "\",\"end\":\"" + future + "\"},"
                + "{\"module\":\"Other\",\"enabled\":true},{\"module\":\"Other\",\"enabled\":false}]");
        assertTrue(GLConfigManager.getModuleSwitcher("a1", "GLShare"));
        assertFalse(GLConfigManager.getModuleSwitcher("a1", "GLSend"));
        assertFalse(GLConfigManager.getModuleSwitcher("a1", "Other"));
        // unknown modules and apps without a config stay on
        assertTrue(GLConfigManager.getModuleSwitcher("a1", "GLLogin"));
        assertTrue(GLConfigManager.getModuleSwitcher("nobody", "GLShare"));
        // the first config stored for an app is kept
        GLConfigManager.putModuleSwitcher("a1", "[]");
        // An empty list stored second does not replace the first config, so Other keeps its last
        // entry's false and GLSend stays outside its window.
        assertFalse(GLConfigManager.getModuleSwitcher("a1", "Other"));
        assertEquals(false, GLConfigManager.getModuleSwitcher("a1", "GLSend"));
    }
}
