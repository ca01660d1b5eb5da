/*
 * Builds a routing table once, in the constructor, from every bean the ApplicationContext returns
 * for @Controller, and answers lookups by scanning that table in order. Registration joins the
 * controller's prefix and the method's mapping value with no separator added. Lookup strips the
 * query string, compares the path exactly against each entry, and returns the first entry whose
 * method list is empty or names the request's method.
 */
package com.telvirel.server.netty.context;

import com.telvirel.server.netty.annotation.Controller;
import com.telvirel.server.netty.annotation.RequestMapping;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps request paths to the @RequestMapping methods of the @Controller beans. A method's path is
 * its controller's @Controller value followed by its @RequestMapping value.
 */
public class HandlerMappingProvider {
	private static final Logger log = LoggerFactory.getLogger(HandlerMappingProvider.class);

	private final List<HandlerMapping> handlerMappings = new ArrayList<>();

	public HandlerMappingProvider(ApplicationContext applicationContext) {
		List<Object> controllers = applicationContext.getBeanByAnnotation(Controller.class);
		for (Object controller : controllers) {
			String prefix = controller.getClass().getAnnotation(Controller.class).value();
			// getMethods returns public methods only, inherited ones included, so a non-public
			// annotated method is never mapped.
			for (Method method : controller.getClass().getMethods()) {
				RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
				if (requestMapping != null) {
					// Plain concatenation: "/test" plus "/params" gives "/test/params", while a
					// value of "params" would give "/testparams".
					String path = prefix + requestMapping.value();
					handlerMappings.add(new HandlerMapping(path, requestMapping.method(), controller, method));
					log.info("mapped {} {} to {}", path, Arrays.toString(requestMapping.method()), method);
				}
			}
		}
	}

	/**
	 * Returns null when no mapping answers the request's path and HTTP method.
	 */
	public HandlerMapping get(FullHttpRequest request) {
		// The query is dropped, so "/test/post?name=ann" is matched as "/test/post".
		String path = new QueryStringDecoder(request.uri()).path();
		for (HandlerMapping handlerMapping : handlerMappings) {
			// There are no patterns and no trailing-slash tolerance, and HTTP methods are compared
			// by name, so a GET to the POST-only /test/post finds nothing; when two entries share
			// a path and method, the one added first wins.
			if (handlerMapping.getPath().equals(path) && (handlerMapping.getRequestMethods().length == 0
					|| Arrays.stream(handlerMapping.getRequestMethods()).anyMatch(m -> m.name().equals(request.method().name())))) {
				return handlerMapping;
			}
		}
		return null;
	}
}
