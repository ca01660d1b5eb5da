/*
 * Routes each request to a controller method found by HandlerMappingProvider, builds its arguments
 * from the request parameters and returns the method's result serialized as JSON.
 */
package com.telvirel.server.netty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.telvirel.server.netty.context.HandlerMapping;
import com.telvirel.server.netty.context.HandlerMappingProvider;
import com.telvirel.server.netty.util.ReflectUtil;
import com.telvirel.server.netty.util.RequestUtil;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http.FullHttpRequest;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@ChannelHandler.Sharable
public class DefaultHttpHandler extends AbstractHttpHandler {

    private HandlerMappingProvider handlerMappingProvider;

    public DefaultHttpHandler(HandlerMappingProvider handlerMappingProvider) {
        this.handlerMappingProvider = handlerMappingProvider;
    }

    private void logRequest(Map<String, Object> paramMap, FullHttpRequest request) {
        log.info("{} {} {}", request.method().name(), request.uri(), JSON.toJSONString(paramMap));
    }

    /**
     * Any exception here, including the missing-mapping case or an InvocationTargetException from
     * the controller, propagates to AbstractHttpHandler, which answers 500.
     */
    @Override
    protected String doHandle(FullHttpRequest request) throws Exception {
        HandlerMapping handlerMapping = handlerMappingProvider.get(request);
        if (handlerMapping == null) {
            throw new Exception("no handler found.");
        }

        Map<String, Object> paramMap = RequestUtil.getRequestParameters(request).getParamMap();
        logRequest(paramMap, request);

        Method method = handlerMapping.getMethod();
        Object[] args = ReflectUtil.initArgs(paramMap, method);

        // The result is then serialized pretty-printed, with null lists written as [] and
        // null-valued fields kept rather than dropped.
        Object result = method.invoke(handlerMapping.getController(), args);
        // response
        return JSON.toJSONString(result,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteNullListAsEmpty,
                SerializerFeature.WriteMapNullValue);
    }

}
