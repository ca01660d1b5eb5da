/*
 * Test harness shared by every test class. It runs NettyServer in a daemon thread with this class
 * as the bootstrap class, and waits until the port accepts plain socket connections. It also
 * offers helpers that poll a condition and that build and send HTTP/1.1 requests. port stays zero
 * until start first runs and then keeps the shared server's port, which request uses even after
 * ServerConf.SERVER_PORT changes.
 */
package com.telvirel.server.netty.testapp;

import com.telvirel.server.netty.AbstractHttpHandler;
import com.telvirel.server.netty.NettyServer;
import com.telvirel.server.netty.annotation.BootstrapApplication;
import com.telvirel.server.netty.conf.ServerConf;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

/**
 * Starts the test server once, from src/test/resources/conf/server.conf, for all test classes.
 */
@BootstrapApplication(scanPackages = "com.telvirel.server.netty.testapp")
public class TestApplication {

    public static int port;

    /**
     * Pinned to HTTP/1.1 so the client never attempts an HTTP/2 upgrade on plain-HTTP requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Synchronized together with the zero check, so concurrent or repeated calls start only one
     * server.
     */
    public static synchronized void start() throws Exception {
        if (port == 0) {
            port = ServerConf.SERVER_PORT;
            run(null);
        }
    }

    /** Runs a server on ServerConf.SERVER_PORT in the background and waits until it accepts connections. */
    public static void run(AbstractHttpHandler httpHandler) throws Exception {
        // Running the server off the calling thread lets run return; a startup failure is only
        // printed, so it shows up as the await timeout below.
        Thread thread = new Thread(() -> {
            try {
                NettyServer.run(TestApplication.class, httpHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
        // Captured before polling so the probe targets the port this server was started on.
        int serverPort = ServerConf.SERVER_PORT;
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", serverPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 seconds, followed by one last check before
        // failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 10 s");
        }
    }

    public static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    public static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

}
