/*
 * Base class for a per-connection websocket handler. Subclasses implement open and the text and
 * binary read callbacks, and they use write to send any object as a JSON text frame on the bound
 * channel. write and close do nothing until a channel is set.
 */
package com.telvirel.server.netty.websocket;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public abstract class AnnotationWebsocketHandler  {

    protected Channel channel = null;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public AnnotationWebsocketHandler() {
    }

    public AnnotationWebsocketHandler(Channel channel) {
        this.channel = channel;
    }

    public void write(Object msg){
        if(channel!=null){
            channel.writeAndFlush(new TextWebSocketFrame(JSON.toJSONString(msg)));
        }
    }

    public abstract void open();

    public abstract void read(String text);

    public abstract void read(byte[] data);

    public void close(){
        if(channel!=null){
            channel.close();
        }
    }
}
