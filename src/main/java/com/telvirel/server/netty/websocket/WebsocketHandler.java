/*
 * Keeps a static registry of open channels keyed by a string, so that any code can push JSON text
 * frames to one of them or to all. The methods synchronize on the class, while
 * WebSocketFrameHandler also removes entries directly and relies on the ConcurrentHashMap to make
 * those single operations atomic.
 */
package com.telvirel.server.netty.websocket;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketHandler {

    private static final Logger log = LoggerFactory.getLogger(WebsocketHandler.class);

    public static Map<String,Channel> CHANNEL_MAP = new ConcurrentHashMap<>();

    public synchronized static void open(String unique,Channel channel)   {
        // Replaces any channel already stored under the key without closing it.
        CHANNEL_MAP.put(unique,channel);
    }

    public synchronized static void close(String unique) {
        if(CHANNEL_MAP.containsKey(unique)){
            Channel channel = CHANNEL_MAP.get(unique);
            channel.close();
            CHANNEL_MAP.remove(unique);
        }
    }

    public synchronized static void write(String unique,Object msg){
        // An unknown key is only logged and nothing is sent.
        if(CHANNEL_MAP.containsKey(unique)){
            Channel channel = CHANNEL_MAP.get(unique);
            String message = JSON.toJSONString(msg);
            channel.writeAndFlush(new TextWebSocketFrame(message));
            log.info("channel {} write {} ", unique,message);
        }else{
            log.info("channel {} not exist. ", unique);
        }
    }

    public synchronized static void write(Object msg){
        if(CHANNEL_MAP.isEmpty()){
            return;
        }
        for(Map.Entry<String,Channel> entry: CHANNEL_MAP.entrySet()){
            Channel channel = entry.getValue();
            String message = JSON.toJSONString(msg);
            // Each channel gets its own new frame because Netty releases a frame's buffer after
            // writing it.
            channel.writeAndFlush(new TextWebSocketFrame(message));
            log.info("channel {} write {} ", entry.getKey(),message);
        }
    }

}
