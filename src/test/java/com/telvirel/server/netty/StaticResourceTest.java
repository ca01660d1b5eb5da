/*
 * Tests the static-file behaviour of the shared test server. A web app mounted at /site falls back
 * to its index page for the folder itself and for unknown sub-routes. Files inside it are served
 * with their own type and length. Classpath files under /webroot are served at the root. Anything
 * else, including the server's own config path, must give 404 with a plain failure body.
 */
package com.telvirel.server.netty;

import static com.telvirel.server.netty.testapp.TestApplication.request;
import static com.telvirel.server.netty.testapp.TestApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvirel.server.netty.testapp.TestApplication;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticResourceTest {

    /**
     * The exact bytes of the index page, trailing newline included, so any edit to that resource
     * must be mirrored here.
     */
    private static final String INDEX = "<html><body>site index</body></html>\n";

    @BeforeAll
    static void start() throws Exception {
        TestApplication.start();
    }

    @Test
    void webAppServesIndexForFolderAndUnknownRoutes() throws Exception {
        for (String path : new String[] {"/site", "/site/", "/site/some/route"}) {
            HttpResponse<String> response = send(request(path));
            assertEquals(200, response.statusCode(), path);
            assertEquals(INDEX, response.body(), path);
            assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), path);
        }
    }

    @Test
    void webAppServesFileWithItsType() throws Exception {
        // the app's name again inside the path is kept
        HttpResponse<String> response = send(request("/site/site.css"));
        assertEquals(200, response.statusCode());
        assertEquals("body { color: red; }\n", response.body());
        // 21 is the byte length of "body { color: red; }\n", which is 20 characters plus the
        // newline.
        assertEquals("21", response.headers().firstValue("Content-Length").orElse(null));
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
    }

    @Test
    void classpathFileIsServedFromWebrootAndOthersAre404() throws Exception {
        assertEquals("User-agent: *\n", send(request("/robots.txt")).body());

        // server.conf is on the test classpath under conf, not under webroot, so it must not be
        // reachable.
        for (String path : new String[] {"/missing.txt", "/conf/server.conf"}) {
            HttpResponse<String> missing = send(request(path));
            assertEquals(404, missing.statusCode(), path);
            assertEquals("Failure: 404 Not Found\r\n", missing.body(), path);
        }
    }

}
