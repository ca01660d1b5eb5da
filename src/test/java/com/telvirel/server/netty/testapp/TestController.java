/*
 * Controller under /test whose methods the routing tests call over HTTP. Return values come back
 * as JSON bodies. Parameters are filled from request parameters by name, including the fields of
 * User, and /push forwards a message to a websocket channel.
 */
package com.telvirel.server.netty.testapp;

import com.telvirel.server.netty.annotation.Controller;
import com.telvirel.server.netty.annotation.RequestMapping;
import com.telvirel.server.netty.annotation.RequestMethod;
import com.telvirel.server.netty.websocket.WebsocketHandler;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import lombok.Data;

@Controller("/test")
public class TestController {

    @Resource
    private TestService testService;

    @Data
    public static class User {
        private String name;
        private int age;
    }

    @RequestMapping("/params")
    public Map<String, Object> params(String name, int age, Integer count, User user) {
        Map<String, Object> result = new HashMap<>();
        result.put("greeting", testService.greet(name));
        result.put("age", age);
        result.put("count", count);
        result.put("user", user);
        return result;
    }

    @RequestMapping(value = "/post", method = RequestMethod.POST)
    public String post(String name) {
        return testService.greet(name);
    }

    @RequestMapping("/push")
    public String push(String uri, String msg) {
        // Sends msg to the channel registered for uri, the path a websocket client connected on.
        WebsocketHandler.write(uri, msg);
        return "pushed";
    }

}
