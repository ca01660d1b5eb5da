/*
 * Handles websocket frames for one connection in one of two modes, chosen when the handshake
 * completes. If the application context supplies a handler for the request URI, that handler is
 * opened and every text, binary or close frame goes to it. Otherwise the channel is registered in
 * WebsocketHandler's shared map under the request URI and incoming frames are ignored, so the
 * channel serves only for server pushes. Disconnects and errors remove that registration.
 */
package com.telvirel.server.netty.websocket;

import com.telvirel.server.netty.NettyServer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketFrameHandler.class);

    /**
     * Set once the handshake event arrives; it gates the connect and disconnect logging and the
     * map cleanup.
     */
    private boolean handshakeCompleted = false;

    /**
     * Key in WebsocketHandler.CHANNEL_MAP; it stays "" unless the connection was registered in
     * fallback mode.
     */
    private String unique = "";

    private AnnotationWebsocketHandler annotationWebsocketHandler = null;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {

        // Frames that arrive before the handshake event, or in fallback mode, are dropped here.
        if(this.annotationWebsocketHandler!=null){
            if(frame instanceof BinaryWebSocketFrame){
                ByteBuf byteBuf = frame.content();
                // The bytes are copied out because SimpleChannelInboundHandler releases the frame
                // and its buffer once channelRead0 returns.
                byte[] bytes = new byte[byteBuf.readableBytes()];
                byteBuf.readBytes(bytes);  // 单次调用readBytes方法
                this.annotationWebsocketHandler.read(bytes);
            }else if(frame instanceof TextWebSocketFrame){
                String message = ((TextWebSocketFrame) frame).text();
                this.annotationWebsocketHandler.read(message);
            }else if(frame instanceof CloseWebSocketFrame){
                log.info("received CloseWebSocketFrame");
                ctx.close();
                this.annotationWebsocketHandler.close();
                WebsocketHandler.close(this.unique);
            }else{
                log.error("unsupported frame type : " + frame.getClass().getName());
            }
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {

            this.handshakeCompleted = true;
            WebSocketServerProtocolHandler.HandshakeComplete handshakeComplete =  (WebSocketServerProtocolHandler.HandshakeComplete) evt;
            // The channel is passed in so the returned handler can write replies.
            this.annotationWebsocketHandler = NettyServer.applicationContext.getWebSocketHandler(handshakeComplete.requestUri(),ctx.channel());
            log.info("websocket[" +handshakeComplete.requestUri()+ "] opened " + ctx.channel());

            if(annotationWebsocketHandler!=null){
                annotationWebsocketHandler.open();
            }else{
                // A second connection to the same URI replaces the first in the map, so pushes go
                // to the latest one.
                this.unique = handshakeComplete.requestUri();
                WebsocketHandler.open(this.unique,ctx.channel());
            }
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if(handshakeCompleted){
            log.info("websocket[" + this.unique + "] connected " + ctx.channel());
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if(handshakeCompleted){
            log.info("websocket[" + this.unique + "] disconnected " + ctx.channel());
            // The two-argument remove deletes the entry only if it still maps to this channel, so
            // a newer connection that replaced it under the same URI stays registered.
            WebsocketHandler.CHANNEL_MAP.remove(this.unique, ctx.channel());
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        ctx.close();
        if(this.annotationWebsocketHandler!=null){
            this.annotationWebsocketHandler.close();
        }
        // Uses the same conditional remove as channelInactive, and does nothing when this channel
        // was never registered.
        WebsocketHandler.CHANNEL_MAP.remove(this.unique, ctx.channel());
    }
}
