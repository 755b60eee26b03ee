/*
 * Checks MSDKModules, a singleton that builds objects from class names by reflection. The nested
 * classes cover each constructor shape: no-arg only, String only, and both. With the String
 * argument, a boolean decides whether the built object is cached and handed out again for that
 * name.
 */
package com.syrotro.gcloud.msdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKModulesTest {

    public static class Push implements Runnable {
        public void run() {
        }
    }

    public static class Login {
        final String extra;

        public Login(String extra) {
            this.extra = extra;
        }
    }

    public static class Cached {
        public Cached(String extra) {
        }
    }

    public static class Both {
        public Both(String extra) {
        }

        public Both() {
        }
    }

    @Test
    public void buildsByNameCachesWhenAskedAndAnswersNullForMissing() {
        MSDKModules modules = MSDKModules.getInstance();
        Runnable push = modules.getChannelInstance(Runnable.class, Push.class.getName());
        // The channel lookup keeps what it builds, so the plain lookup by the same name returns
        // the very same Push.
        assertSame(push, modules.getModule(Push.class.getName()));

        Login login = (Login) modules.getModule(Login.class.getName(), "{\"scope\":\"all\"}", false);
        assertEquals("{\"scope\":\"all\"}", login.extra);
        // With caching off, each call builds a new Login, even for the same class name.
        assertNotSame(login, modules.getModule(Login.class.getName(), "x", false));
        Object cached = modules.getModule(Cached.class.getName(), "x", true);
        // With caching on, the second call returns the first object and ignores its new argument
        // "y".
        assertSame(cached, modules.getModule(Cached.class.getName(), "y", true));

        assertNotNull(modules.getModule(Both.class.getName()));
        assertNull(modules.getModule("com.example.NoSuchModule"));
        // A missing class gives null rather than an exception, and so does a Login asked for as a
        // Runnable.
        assertNull(modules.getChannelInstance(Runnable.class, Login.class.getName(), "x", false));
    }
}
