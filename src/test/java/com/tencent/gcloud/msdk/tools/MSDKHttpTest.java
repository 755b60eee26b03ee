/*
 * Exercises MSDKHttp's blocking GET and POST against a local HTTP server, built per test instance
 * and closed after each test. The server answers /conf at once and /slow after 2500 ms, and
 * records the last headers (by lowercase name) and the bodies. Each call returns a ResponseResult
 * whose libCode and httpCode tell library failures apart from HTTP status.
 */
package com.tencent.gcloud.msdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import testing.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class MSDKHttpTest {
    private final LocalHttpServer server;

    public MSDKHttpTest() throws Exception {
        server = new LocalHttpServer().answer("/conf", 200, "{\"on\":1}", 0).answer("/slow", 200, "late", 2500);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void getAndPostCarryStatusBodyAndHeaders() {
        // Headers and options are JSON strings: X-Token is sent as a header, and left_timeout 3 is
        // passed as an option.
        MSDKHttp.ResponseResult get = MSDKHttp.HttpGet(server.url("/conf"), "{\"X-Token\":\"t1\"}", "{\"left_timeout\":3}");
        assertEquals(0, get.libCode);
        assertEquals(200, get.httpCode);
        assertEquals("{\"on\":1}", new String(get.data, StandardCharsets.UTF_8));
        assertEquals("t1", server.lastHeaders.get("x-token"));

        // Empty header and option strings still send the body, with text/plain as the content
        // type.
        MSDKHttp.ResponseResult post = MSDKHttp.HttpPost(server.url("/conf"), "a=1".getBytes(), "", "");
        assertEquals(200, post.httpCode);
        assertEquals("a=1", server.lastBody.get("/conf"));
        assertEquals("text/plain", server.lastHeaders.get("content-type"));

        // An unknown path is still a completed request: libCode 0, status 404, no body.
        MSDKHttp.ResponseResult missing = MSDKHttp.HttpGet(server.url("/none"), null, null);
        assertEquals(0, missing.libCode);
        assertEquals(404, missing.httpCode);
        assertNull(missing.data);
    }

    @Test
    public void badInputBadUrlAndTimeoutGiveTheirErrorCodes() {
        // An empty URL gives libCode -1; a URL that cannot be parsed sets both codes to -2.
        assertEquals(-1, MSDKHttp.HttpGet("", null, null).libCode);
        MSDKHttp.ResponseResult bad = MSDKHttp.HttpGet("not a url", null, null);
        assertEquals(-2, bad.libCode);
        assertEquals(-2, bad.httpCode);
        // left_timeout 1 runs out before /slow answers, and the timeout is reported as httpCode
        // -2.
        MSDKHttp.ResponseResult slow = MSDKHttp.HttpPost(server.url("/slow"), new byte[0], null, "{\"left_timeout\":1}");
        assertEquals(-2, slow.httpCode);
    }

    @Test
    public void ipv6ConnectFailureReachesTheCaller() {
        try {
            // Nothing listens for HTTPS on the IPv6 loopback here, so the connect must throw to
            // the caller.
            MSDKHttp.IpV6Connect("localhost", "::1");
            fail("nothing answers https on [::1]");
        } catch (Exception expected) {
        }
    }
}
