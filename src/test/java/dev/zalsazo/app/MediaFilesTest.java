/*
 * Drives the media-files plugin through WebLayer and the installed WebView client, and checks
 * three things. Data is only ever written to a staging name and promoted to its final name by
 * rename. The page can load only promoted files under the app's files directory. Path validation
 * refuses anything outside the fixed media layout, including a layout escaped through a symlink.
 * Each test gets a fresh WebLayer, so files written in one test are not relied on in another.
 */
package dev.zalsazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
    /**
     * HEX is 64 lowercase hex characters (16 × 4), the shape each directory and file-name segment
     * must have.
     */
    static final String HEX = "0123456789abcdef".repeat(4);
    static final String MEDIA = "zalsazo-media/v1/" + HEX + "/" + HEX + "/" + HEX + ".mp4";
    /**
     * The staging name is the final name plus a UUID and ".part". Only such names are accepted by
     * writeFile.
     */
    static final String PART = MEDIA + ".0f8b2c1e-3d4a-4b5c-9e6f-7a8b9c0d1e2f.part";
    /**
     * The last byte is negative as a Java byte, so the Base64 round trip covers a value outside
     * the ASCII range.
     */
    static final byte[] VIDEO = {0, 1, 2, 3, (byte) 250};
    WebLayer web;

    @Before
    public void start() throws Exception {
        web = new WebLayer();
    }

    JSONObject media(String method, JSONObject options) throws Exception {
        return web.call("ZalsaZoMediaFiles", method, options);
    }

    static JSONObject path(String path) throws Exception {
        return new JSONObject().put("path", path);
    }

    /** Writes VIDEO to its staging file and promotes it: the page's download of one video. */
    void download() throws Exception {
        // NO_WRAP keeps the payload on one line. On reading, DEFAULT decoding accepts that form as
        // well.
        assertTrue(media("writeFile", path(PART).put("data", Base64.encodeToString(VIDEO, Base64.NO_WRAP))).getBoolean("success"));
        assertTrue(media("rename", new JSONObject().put("from", PART).put("to", MEDIA)).getBoolean("success"));
    }

    @Test
    public void storesReadsAndDeletesAVideo() throws Exception {
        download();
        assertEquals(VIDEO.length, media("stat", path(MEDIA)).getJSONObject("data").getInt("size"));
        assertArrayEquals(VIDEO, Base64.decode(media("readFile", path(MEDIA)).getJSONObject("data").getString("data"), Base64.DEFAULT));
        String uri = media("getUri", path(MEDIA)).getJSONObject("data").getString("uri");
        assertTrue(uri, uri.startsWith("file://") && uri.contains("/files/" + MEDIA));
        assertTrue(media("deleteFile", path(MEDIA)).getBoolean("success"));
        // Once deleted, stat answers with an error object rather than a size.
        assertEquals("MEDIA_NOT_FOUND", media("stat", path(MEDIA)).getJSONObject("error").getString("message"));
        // A missing file counts as deleted.
        assertTrue(media("deleteFile", path(MEDIA)).getBoolean("success"));
    }

    /**
     * Builds the URL the page would use for an absolute device path and asks the installed client
     * directly, so no network or WebView load is involved.
     */
    WebResourceResponse serve(File file) {
        Uri url = Uri.parse(NetworkPolicy.ORIGIN + Bridge.CAPACITOR_FILE_START + file.getPath());
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView, request);
    }

    @Test
    public void thePageLoadsOnlyCompletedMediaAndReachesNoCoreInterface() throws Exception {
        download();
        // After the promotion the staging name is free again. One zero byte ("AA==") is written
        // there so that an unfinished file exists to be refused.
        assertTrue(media("writeFile", path(PART).put("data", "AA==")).getBoolean("success"));
        // The canonical path is used so that the URL path matches the directory without symlinks
        // or relative parts.
        File files = web.activity.getFilesDir().getCanonicalFile();
        // A file in the app's data directory but outside files/, which must also be refused.
        File prefs = new File(files.getParentFile(), "shared_prefs/zalsazo-notices-v1.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), VIDEO);
        assertArrayEquals(VIDEO, serve(new File(files, MEDIA)).getData().readAllBytes());
        for (File refused : new File[] {new File(files, PART), prefs}) {
            WebResourceResponse response = serve(refused);
            assertEquals(403, response.getStatusCode());
            // The refusal body is empty, so the first read already returns -1.
            assertEquals(-1, response.getData().read());
        }
        assertNull(shadowOf(web.webView).getJavascriptInterface("CapacitorCookiesAndroidInterface"));
        assertNull(shadowOf(web.webView).getJavascriptInterface("CapacitorHttpAndroidInterface"));
        assertNull(CookieHandler.getDefault());
    }

    @Test
    public void writesOnlyStagingFilesAndPromotesOnlyTheirOwnName() throws Exception {
        String data = Base64.encodeToString(VIDEO, Base64.NO_WRAP);
        // Writing straight to a final .mp4 name is refused, whatever the data.
        assertEquals("MEDIA_WRITE_FAILED", media("writeFile", path(MEDIA).put("data", data)).getJSONObject("error").getString("message"));
        assertTrue(media("writeFile", path(PART).put("data", data)).getBoolean("success"));
        // ".mp4" becomes "0.mp4", then the last segment's HEX+"0" becomes HEX minus its first
        // character plus "0". This gives another well-formed 64-hex name that differs from PART's
        // own final name.
        String other = MEDIA.replace(".mp4", "0.mp4").replaceFirst(HEX + "0", HEX.substring(1) + "0");
        // A rename is refused if the target is another valid name, if staging is renamed to
        // itself, or if the source is already a final file.
        for (String[] rename : new String[][] {{PART, other}, {PART, PART}, {MEDIA, MEDIA}}) {
            JSONObject answer = media("rename", new JSONObject().put("from", rename[0]).put("to", rename[1]));
            assertEquals("MEDIA_RENAME_FAILED", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void pathsStayUnderTheMediaBase() throws Exception {
        File root = web.activity.getFilesDir();
        // A valid staging path resolves to a File under root that ends in the same relative path.
        assertTrue(MediaFilesPolicy.file(root, PART).getPath().endsWith(PART));
        // Refused in turn are a different base, uppercase hex, a "." segment, another extension
        // and null, each with the same message.
        for (String path : new String[] {MEDIA.replace("zalsazo-media", "other-media"), MEDIA.replace("0123456789abcdef", "0123456789ABCDEF"),
                "zalsazo-media/v1/./" + HEX + "/" + HEX + ".mp4", MEDIA.replace(".mp4", ".mov"), null}) {
            try {
                MediaFilesPolicy.file(root, path);
                fail(path);
            } catch (IOException expected) {
                assertEquals("INVALID_MEDIA_PATH", expected.getMessage());
            }
        }
        // A symlink inside the base that points outside it does not pass.
        File outside = new File(root, "elsewhere");
        assertTrue(outside.mkdirs());
        // The first hex directory itself becomes the link, so MEDIA would resolve under
        // "elsewhere".
        File link = new File(root, "zalsazo-media/v1/" + HEX);
        assertTrue(link.getParentFile().mkdirs());
        Files.createSymbolicLink(link.toPath(), outside.toPath());
        try {
            MediaFilesPolicy.file(root, MEDIA);
            fail();
        } catch (IOException expected) {
            assertEquals("INVALID_MEDIA_PATH", expected.getMessage());
        }
    }
}
