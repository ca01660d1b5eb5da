/*
 * Serves static files for requests that ResourceUtil marks as static, and passes every other
 * request on to the next inbound handler in the pipeline. For a static request, the path from
 * ResourceUtil is opened as a local file. A null path, a missing file or a directory gives a 404
 * through AbstractHttpHandler.sendError. Otherwise the file's bytes are returned with a type
 * guessed from its name, and the connection is closed after the write.
 */
package com.telvirel.server.netty;

import com.telvirel.server.netty.util.ResourceUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Answers requests for web app files and files under /webroot on the classpath; passes every other request on.
 */
public class StaticResourceHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        if (!ResourceUtil.staticResource(request)) {
            // SimpleChannelInboundHandler releases the request once channelRead0 returns, so it is
            // retained here to stay readable for the next handler, which then holds that extra
            // reference.
            ctx.fireChannelRead(request.retain());
            return;
        }
        String path = ResourceUtil.getStaticResourcePath(request);
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            AbstractHttpHandler.sendError(ctx, HttpResponseStatus.NOT_FOUND);
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(Files.readAllBytes(file.toPath())));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType == null ? "application/octet-stream" : contentType);
        // The length is taken from the wrapped buffer, so it equals the file size: a 21-byte
        // site.css gives 21.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // Every static response closes the connection once written, so a client cannot reuse it
        // for another request.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

}
