/*
 * Echo endpoint at /websocket/echo. Text frames are answered with a greeting from the injected
 * TestService, and binary frames with their byte count, each through write. Opening a connection
 * does nothing.
 */
package com.telvirel.server.netty.testapp;

import com.telvirel.server.netty.websocket.AnnotationWebsocketHandler;
import com.telvirel.server.netty.websocket.Websocket;

import javax.annotation.Resource;

@Websocket("/websocket/echo")
public class TestWebsocketHandler extends AnnotationWebsocketHandler {

    @Resource
    private TestService testService;

    @Override
    public void open() {
    }

    @Override
    public void read(String text) {
        write(testService.greet(text));
    }

    @Override
    public void read(byte[] data) {
        write(data.length);
    }

}
