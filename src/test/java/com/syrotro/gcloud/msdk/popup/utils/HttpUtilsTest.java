/*
 * Tests the popup HttpUtils against a local HTTP server. It covers downloading into a folder that
 * does not yet exist, GET and POST round trips, and false or error-status returns for bad input.
 * It also checks that this client and the other HttpUtils both fail when a folder already has the
 * target file's name, and leave that folder in place.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import testing.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which is closed
     * in stop().
     */
    private final LocalHttpServer server;

    public HttpUtilsTest() throws Exception {
        // answer returns the server, which lets both routes be chained.
        server = new LocalHttpServer().answer("/banner.png", 200, "PNGDATA", 0).answer("/api", 200, "{\"ok\":true}", 0);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void downloadsIntoANewFolder() throws Exception {
        File dir = new File(folder.getRoot(), "popup/cache");
        // The popup/cache folders do not exist beforehand; the download must create them.
        assertTrue(HttpUtils.downloadFile(Uri.parse(server.url("/banner.png")), dir.getPath(), "banner.png"));
        assertEquals("PNGDATA", new String(Files.readAllBytes(new File(dir, "banner.png").toPath())));
        // A single entry means nothing besides banner.png, such as a partial file, is left behind.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void getAndPost() {
        HttpUtils.Response get = HttpUtils.doGet(Uri.parse(server.url("/api")));
        assertEquals(HttpUtils.Response.HTTP_OK, get.status);
        assertEquals("{\"ok\":true}", get.content);
        HttpUtils.Response post = HttpUtils.doPost(Uri.parse(server.url("/api")), "{\"id\":5}");
        assertEquals(200, post.status);
        assertEquals("{\"id\":5}", server.lastBody.get("/api"));
    }

    @Test
    public void errorReturns() {
        // An empty file name, a null URI and a path the server does not serve all give false, and
        // none of them may leave a file in the folder.
        assertFalse(HttpUtils.downloadFile(Uri.parse(server.url("/banner.png")), folder.getRoot().getPath(), ""));
        assertFalse(HttpUtils.downloadFile(null, folder.getRoot().getPath(), "a.png"));
        assertFalse(HttpUtils.downloadFile(Uri.parse(server.url("/none")), folder.getRoot().getPath(), "a.png"));
        assertEquals(0, folder.getRoot().list().length);
        // A path the server does not serve is reported as the IO-error status, not as an HTTP
        // code.
        assertEquals(HttpUtils.HTTP_STATE_CODE_IO_ERROR, HttpUtils.doGet(Uri.parse(server.url("/none"))).status);
    }

    @Test
    public void downloadOntoAFolderOfTheSameNameFailsInBothClients() throws Exception {
        File taken = folder.newFolder("banner.png");
        Uri uri = Uri.parse(server.url("/banner.png"));
        assertFalse(HttpUtils.downloadFile(uri, folder.getRoot().getPath(), "banner.png"));
        assertFalse(com.peldavio.network.HttpUtils.downloadFile(uri, folder.getRoot().getPath(), "banner.png"));
        assertTrue(taken.isDirectory());
        // The directory must survive untouched, and no second entry may appear beside it.
        assertEquals(1, folder.getRoot().list().length);
    }
}
