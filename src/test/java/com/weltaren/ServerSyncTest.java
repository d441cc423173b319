/*
 * Checks how ServerSync and AppExtras behave when the website fails: nothing listening, a 200 page
 * that is not JSON, and a 401. pointAt commits the url, token and shop code to the server_sync
 * prefs before the calls. As the tests show, api() returns the HTTP status and a JSON body and
 * throws IOException when nothing answers, while sendSmsViaServer, sync, signIn, callApi and the
 * AppExtras calls turn failures into false, null, a message or an exception with fixed text.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.weltaren.stubs.WebsiteStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

/** ServerSync's error paths: the website down, an answer that is not JSON, an HTTP error. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void pointAt(int port, String token) {
        app.getSharedPreferences("server_sync", 0).edit().putString("url", "http://127.0.0.1:" + port)
                .putString("token", token).putString("code", "DEMO01").commit();
    }

    @Test
    public void websiteDownThrowsForCallersAndFailsQuietlyElsewhere() throws Exception {
        // Starting and then stopping a stub leaves a port with nothing listening, so connections
        // to it are refused.
        WebsiteStub web = WebsiteStub.start(0);
        int port = web.port();
        web.stop();
        pointAt(port, "t");
        try {
            ServerSync.api(app, "/api/support.php", new JSONObject());
            fail("no website, no answer");
        } catch (IOException expected) { }
        assertFalse(ServerSync.sendSmsViaServer(app, "0712345678", "hi"));
        assertFalse(ServerSync.sync(app));
        assertEquals("Could not reach the website – check the internet and try again",
                ServerSync.signIn(app, "DEMO01", "4321"));
    }

    @Test
    public void answerThatIsNotJsonGivesAnEmptyBody() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            // Status 200 with an HTML body: api gives back 200 and an empty JSONObject, and
            // AppExtras.support throws "Could not reach the website".
            byte[] b = "<html>Down for maintenance</html>".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        page.start();
        try {
            pointAt(page.getAddress().getPort(), "t");
            Object[] r = ServerSync.api(app, "/api/support.php", new JSONObject());
            assertEquals(200, r[0]);
            assertEquals(0, ((JSONObject) r[1]).length());
            try {
                AppExtras.support(app, "hello");
                fail("a page that is not JSON is no answer");
            } catch (Exception e) {
                assertEquals("Could not reach the website", e.getMessage());
            }
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void httpErrorCarriesTheWebsitesReason() throws Exception {
        WebsiteStub web = WebsiteStub.start(0);
        try {
            // The stub answers this wrong token with 401: api returns that code, callApi returns
            // null and addCredit throws "Sign in again".
            pointAt(web.port(), "not-the-token");
            Object[] r = ServerSync.api(app, "/api/debt.php", new JSONObject());
            assertEquals(401, r[0]);
            assertNull(ServerSync.callApi(app, "/api/ask.php", new JSONObject()));
            try {
                AppExtras.addCredit(app, "0712345678", 100, "Ann", "");
                fail("refused");
            } catch (Exception e) {
                assertEquals("Sign in again", e.getMessage());
            }
            // The refused request must leave nothing in the stub's "debt" record.
            assertTrue(web.got("debt").isEmpty());
        } finally {
            web.stop();
        }
    }
}
