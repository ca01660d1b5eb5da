/*
 * Tests websocket endpoints on the shared server using the JDK WebSocket client. Text frames from
 * the server are queued in received, and next waits up to 10 seconds for one. It returns null on
 * timeout, so a missing frame fails an assertEquals instead of hanging the test. One test covers
 * the annotated echo handler. The other covers WebsocketHandler.CHANNEL_MAP, which holds one
 * channel per request URI, is the target of /test/push, and drops its entry when that channel
 * closes.
 */
package com.telvirel.server.netty;

import static com.telvirel.server.netty.testapp.TestApplication.await;
import static com.telvirel.server.netty.testapp.TestApplication.request;
import static com.telvirel.server.netty.testapp.TestApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvirel.server.netty.testapp.TestApplication;
import com.telvirel.server.netty.websocket.WebsocketHandler;

import io.netty.channel.Channel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebsocketTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test starts with an
     * empty queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        TestApplication.start();
    }

    private WebSocket connect(String path) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestApplication.port + path), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        // The JDK client delivers no further messages until more are requested, so
                        // without this only the first frame would arrive.
                        webSocket.request(1);
                        return null;
                    }
                }).join();
    }

    private String next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void annotatedHandlerAnswersTextAndBinaryFrames() throws Exception {
        WebSocket webSocket = connect("/websocket/echo");
        webSocket.sendText("tom", true).join();
        // The echo reply is JSON-encoded, hence the quotes; a binary frame of 3 bytes is answered
        // with the text "3".
        assertEquals("\"Hello, tom\"", next());
        webSocket.sendBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}), true).join();
        assertEquals("3", next());
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void registeredChannelReceivesServerPushAndLeavesMapOnClose() throws Exception {
        WebSocket earlier = connect("/websocket/room");
        // The server registers the channel after the handshake completes, so the test polls
        // instead of reading the map at once.
        await(() -> WebsocketHandler.CHANNEL_MAP.containsKey("/websocket/room"));
        Channel earlierChannel = WebsocketHandler.CHANNEL_MAP.get("/websocket/room");

        // a later connection on the same URI takes the entry; the earlier one closing leaves it alone
        WebSocket webSocket = connect("/websocket/room");
        await(() -> WebsocketHandler.CHANNEL_MAP.get("/websocket/room") != earlierChannel);
        earlier.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // Waiting for the server side to finish closing, then pausing, gives the earlier channel's
        // close handling time to run before the push checks that it left the later entry in place.
        earlierChannel.closeFuture().sync();
        Thread.sleep(500);

        // The push goes through the HTTP controller to whatever channel the map holds for the URI;
        // receiving "hi" on the later socket shows that channel still owns the entry.
        assertEquals("\"pushed\"", send(request("/test/push?uri=/websocket/room&msg=hi")).body());
        assertEquals("\"hi\"", next());

        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        await(() -> !WebsocketHandler.CHANNEL_MAP.containsKey("/websocket/room"));
    }

}
