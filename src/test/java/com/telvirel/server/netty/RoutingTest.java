/*
 * End-to-end tests of routing against the shared test server using the JDK HTTP client, plus one
 * direct call to RequestUtil and one test that starts a second server with its own handler. They
 * pin the outward behaviour: binding a query into several argument types, restricting by HTTP
 * method, CORS preflight headers, the body size limit, merging multipart fields with query values,
 * and replacing the default HTTP handler.
 */
package com.telvirel.server.netty;

import static com.telvirel.server.netty.testapp.TestApplication.request;
import static com.telvirel.server.netty.testapp.TestApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telvirel.server.netty.conf.ServerConf;
import com.telvirel.server.netty.context.RequestParameters;
import com.telvirel.server.netty.testapp.TestApplication;
import com.telvirel.server.netty.util.RequestUtil;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoutingTest {

    /**
     * The server answers both an unmapped path and a disallowed method with this 500 status and
     * plain-text body, not with 404 or 405.
     */
    private static final String FAILURE_500 = "Failure: 500 Internal Server Error\r\n";

    @BeforeAll
    static void start() throws Exception {
        // start is idempotent, so every test class may call it in any order and all of them share
        // one server.
        TestApplication.start();
    }

    @Test
    void getReachesStringPrimitiveWrapperAndBeanParameters() throws Exception {
        // The one query string feeds a String, a primitive int, an Integer wrapper and the fields
        // of a User bean; the bean assertions show that name and age reach it as well.
        HttpResponse<String> response = send(request("/test/params?name=tom&age=30&count=4"));
        assertEquals(200, response.statusCode());
        JSONObject json = JSON.parseObject(response.body());
        assertEquals("Hello, tom", json.getString("greeting"));
        assertEquals(30, json.getIntValue("age"));
        assertEquals(4, json.getIntValue("count"));
        assertEquals("tom", json.getJSONObject("user").getString("name"));
        assertEquals(30, json.getJSONObject("user").getIntValue("age"));
    }

    @Test
    void postOnlyMappingAnswersFormPostAndRefusesGetAndUnknownPaths() throws Exception {
        HttpResponse<String> post = send(request("/test/post")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("name=ann")));
        // The returned String is JSON-encoded by the server, hence the surrounding quotes.
        assertEquals("\"Hello, ann\"", post.body());

        // A GET to the POST-only path fails even with name supplied in the query, and it fails
        // exactly like a path with no mapping at all.
        for (String path : new String[] {"/test/post?name=ann", "/test/nothing"}) {
            HttpResponse<String> response = send(request(path));
            assertEquals(500, response.statusCode(), path);
            assertEquals(FAILURE_500, response.body(), path);
        }
    }

    @Test
    void preflightGetsCorsHeadersWithoutCredentials() throws Exception {
        HttpResponse<String> response = send(request("/test/params")
                .header("Origin", "http://example.test")
                .header("Access-Control-Request-Method", "GET")
                .method("OPTIONS", BodyPublishers.noBody()));
        // A preflight is expected to allow any origin and to leave the credentials header out
        // entirely.
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals(null, response.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
    }

    @Test
    void bodyOverTenMegabytesIsRefused() throws Exception {
        HttpResponse<String> response = send(request("/test/post")
                .POST(BodyPublishers.ofByteArray(new byte[10 * 1024 * 1024 + 1])));
        assertEquals(413, response.statusCode());
    }

    @Test
    void multipartGivesFieldsAndFiles() throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ntom\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile content\r\n--b--\r\n";
        // Built in memory and never sent, so no routing is involved; the id query parameter checks
        // that query values and body fields land in one map.
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/upload?id=7",
                Unpooled.copiedBuffer(body, CharsetUtil.UTF_8));
        request.headers().set(HttpHeaderNames.CONTENT_TYPE, "multipart/form-data; boundary=b");

        RequestParameters parameters = RequestUtil.getRequestParameters(request);
        // Releasing the request before the asserts checks that the upload stays readable, which
        // depends on the copy RequestUtil makes.
        request.release();

        assertEquals("tom", parameters.getParamMap().get("name"));
        assertEquals("7", parameters.getParamMap().get("id"));
        assertEquals(1, parameters.getFileUploads().size());
        assertEquals("a.txt", parameters.getFileUploads().get(0).getFilename());
        assertEquals("file content", new String(parameters.getFileUploads().get(0).get(), CharsetUtil.UTF_8));
    }

    @Test
    void callerHttpHandlerReplacesDefault() throws Exception {
        // A new port avoids the shared server already bound to port; SERVER_PORT is a static
        // field, so the change is seen by anything that reads it later in this JVM.
        ServerConf.SERVER_PORT = TestApplication.port + 1;
        // The string returned by doHandle becomes the whole response body, which replaces
        // controller routing even for the mapped /test/params.
        TestApplication.run(new AbstractHttpHandler() {
            @Override
            protected String doHandle(FullHttpRequest request) {
                return "custom " + request.uri();
            }
        });
        HttpResponse<String> response = send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + ServerConf.SERVER_PORT + "/test/params")));
        assertEquals("custom /test/params", response.body());
    }

}
