/*
 * Greeting service injected through @Resource into the test controller and the websocket handler.
 */
package com.telvirel.server.netty.testapp;

import com.telvirel.server.netty.annotation.Service;

@Service
public class TestService {

    public String greet(String name) {
        return "Hello, " + name;
    }

}
