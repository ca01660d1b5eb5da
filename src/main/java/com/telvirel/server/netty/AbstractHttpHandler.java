/*
 * Receives fully aggregated HTTP requests and either forwards WebSocket paths down the pipeline or
 * answers them on a worker thread. For ordinary requests a copy goes to the executor, where
 * onReceiveRequest calls the subclass's doHandle, wraps the returned string as a JSON response and
 * closes the connection after writing. Failures inside doHandle become a plain-text 500 through
 * sendError.
 */
package com.telvirel.server.netty;

import com.telvirel.server.netty.conf.ServerConf;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

/**
 * Sharable because one instance is added to every child channel's pipeline, so the executor field
 * is shared by all connections.
 */
@Slf4j
@ChannelHandler.Sharable
public abstract class AbstractHttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Runs handler work off the event loop; each thread gets a prefixed default name, for example
     * HttpHandler-pool-1-thread-1.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("HttpHandler-" + thread.getName());
        return thread;
    });

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        // pass to next handle
        if (request.uri().startsWith(ServerConf.BOOTSTRAP_WEBSOCKET_PREFIX)) {
            // retain keeps the request alive for the WebSocket handlers downstream, since
            // SimpleChannelInboundHandler releases it once channelRead0 returns.
            ctx.fireChannelRead(request.retain());
        } else {
            // The copy owns its own buffer, so it outlives the automatic release of the original;
            // onReceiveRequest releases it when done.
            final FullHttpRequest copyRequest = request.copy();
            executorService.execute(() -> {
                try {
                    onReceiveRequest(ctx, copyRequest);
                } catch (Exception e) {
                    log.error("do handle error.", e);
                }
            });
        }
    }

    /**
     * Writes a body such as Failure: 500 Internal Server Error and closes the connection once the
     * write completes.
     */
    static void sendError(ChannelHandlerContext ctx, HttpResponseStatus status) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer("Failure: " + status + "\r\n", CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private void onReceiveRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        try {
            String result = doHandle(request);
            log.info("Response {} ", result);
            // Each request gets exactly one response and the connection is then closed, so
            // connections are not reused.
            ctx.writeAndFlush(defaultResponse(result, request)).addListener(ChannelFutureListener.CLOSE);
        } catch (Exception e) {
            log.error("http handler error.", e);
            sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        } finally {
            // Releases the copy made in channelRead0 whether or not doHandle succeeded.
            ReferenceCountUtil.release(request);
        }
    }

    private FullHttpResponse defaultResponse(String content, FullHttpRequest request) {
        byte[] responseBytes = content.getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(responseBytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
        // The length counts UTF-8 bytes, not characters: a result of "é" gives 2.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        return response;
    }

    /**
     * client http request handle method
     * @param request http request
     * @return String
     * @throws Exception exception
     */
    protected abstract String doHandle(FullHttpRequest request) throws Exception;

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only errors raised in the pipeline reach here; exceptions on the executor thread are
        // handled in onReceiveRequest.
        log.error("http handler error.", cause);
        ctx.close();
    }

}
