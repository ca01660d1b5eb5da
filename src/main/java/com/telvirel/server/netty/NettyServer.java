/*
 * Boots a Netty HTTP server: run reads the BootstrapApplication annotation, builds the
 * ApplicationContext and HandlerMappingProvider from the scan packages, then start binds a channel
 * whose pipeline decodes and aggregates HTTP, applies CORS and hands requests to the HTTP handler,
 * with optional WebSocket handlers after it. The static provider must be set before start, since
 * the default handler is built from it. run then blocks until the server channel closes, and a
 * shutdown hook closes the channel and the event loop group.
 */
package com.telvirel.server.netty;

import com.telvirel.server.netty.annotation.BootstrapApplication;
import com.telvirel.server.netty.conf.ServerConf;
import com.telvirel.server.netty.context.ApplicationContext;
import com.telvirel.server.netty.context.HandlerMappingProvider;
import com.telvirel.server.netty.websocket.WebSocketFrameHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.cors.CorsConfig;
import io.netty.handler.codec.http.cors.CorsConfigBuilder;
import io.netty.handler.codec.http.cors.CorsHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {

    private final static Logger log = LoggerFactory.getLogger(NettyServer.class);

    /**
     * One group serves both accepting connections and child channel I/O, since bootstrap.group is
     * given only this group.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();
    private Channel channel;

    /**
     * 10 MiB, that is 10485760 bytes, the limit for aggregated WebSocket messages and single
     * frames.
     */
    private int maxFrameSize = 10 * 1024 * 1024;

    public static ApplicationContext applicationContext;

    private static HandlerMappingProvider handlerMappingProvider;

    /**
     * Blocks until the bind completes, so a bind failure surfaces from this call. CORS accepts any
     * origin, including the null origin, for OPTIONS, GET and POST with any headers.
     */
    private ChannelFuture start(InetSocketAddress address, AbstractHttpHandler httpHandler) {
        // netty cors
        CorsConfig corsConfig = CorsConfigBuilder.forAnyOrigin().allowNullOrigin()
                .allowedRequestMethods(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.POST)
                .allowedRequestHeaders("*").build();

        if (httpHandler == null) {
            httpHandler = new DefaultHttpHandler(handlerMappingProvider);
        }

        ServerBootstrap bootstrap = new ServerBootstrap();
        // Effectively final copy for use inside the anonymous initializer, because httpHandler may
        // be reassigned above.
        AbstractHttpHandler finalHttpHandler = httpHandler;
        bootstrap.group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    protected void initChannel(Channel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        pipeline.addLast(new HttpServerCodec());
                        pipeline.addLast(new ChunkedWriteHandler());
                        // Merges decoded parts into one FullHttpRequest of at most 10 MiB, the
                        // type AbstractHttpHandler accepts.
                        pipeline.addLast(new HttpObjectAggregator(10 * 1024 * 1024));
                        pipeline.addLast(new StaticResourceHandler());
                        pipeline.addLast(new CorsHandler(corsConfig));
                        // The same sharable handler instance is reused for every connection.
                        pipeline.addLast(finalHttpHandler);
                        if (ServerConf.BOOTSTRAP_WEBSOCKET_SUPPORT) {
                            // Placed after the HTTP handler so these only see requests it forwards
                            // for the WebSocket prefix.
                            pipeline.addLast(new WebSocketFrameAggregator(maxFrameSize));
                            // Arguments: no subprotocols, extensions off, the 10 MiB frame limit,
                            // masks required to match, and path matching by prefix, which mirrors
                            // the startsWith test in AbstractHttpHandler.
                            pipeline.addLast(new WebSocketServerProtocolHandler(
                                    ServerConf.BOOTSTRAP_WEBSOCKET_PREFIX,
                                    null,
                                    false,
                                    maxFrameSize,
                                    false,
                                    true));
                            pipeline.addLast(new WebSocketFrameHandler());
                        }
                    }
                });
        ChannelFuture future = bootstrap.bind(address);
        future.syncUninterruptibly();
        // Kept for destroy, which closes this server channel.
        channel = future.channel();
        return future;
    }

    private void destroy() {
        log.info("Netty server closing ...");
        if (channel != null) {
            channel.close();
        }
        // Closing the channel first lets the blocked run method return; the group then stops its
        // threads.
        group.shutdownGracefully();
        log.info("Netty server closed.");
    }

    public static void run(Class<?> clazz) throws Exception {
        run(clazz, null);
    }

    public static void run(Class<?> clazz, AbstractHttpHandler httpHandler) throws Exception {
        BootstrapApplication bootstrapApplication = clazz.getAnnotation(BootstrapApplication.class);
        if (bootstrapApplication == null) {
            log.error("miss bootstrapApplication annotation.");
            return;
        }
        // Annotation packages come first, then the base packages; duplicates are kept.
        List<String> scanPackages = new ArrayList<>();
        scanPackages.addAll(Arrays.stream(bootstrapApplication.scanPackages()).collect(Collectors.toList()));
        scanPackages.addAll(Arrays.stream(ServerConf.BOOTSTRAP_BASE_PACKAGES).collect(Collectors.toList()));
        applicationContext = new ApplicationContext(scanPackages.toArray(new String[scanPackages.size()]));
        // Must be assigned before start, which passes it to a new DefaultHttpHandler when no
        // handler is given.
        handlerMappingProvider = new HandlerMappingProvider(applicationContext);
        final NettyServer endpoint = new NettyServer();
        ChannelFuture future = endpoint.start(new InetSocketAddress(ServerConf.SERVER_PORT), httpHandler);
        log.info("Netty server started on port {}.", ServerConf.SERVER_PORT);
        // exit handle
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                endpoint.destroy();
            }
        });
        // Blocks the calling thread until the server channel closes, so run does not return while
        // serving.
        future.channel().closeFuture().syncUninterruptibly();
    }

}
