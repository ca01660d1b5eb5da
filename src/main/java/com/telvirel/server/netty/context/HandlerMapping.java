/*
 * One routing entry built by HandlerMappingProvider: the full path, the allowed HTTP methods, and
 * the bean and reflective method to invoke; Lombok @Data supplies the getters used when matching.
 */
package com.telvirel.server.netty.context;

import com.telvirel.server.netty.annotation.RequestMethod;

import java.lang.reflect.Method;

import lombok.Data;

/**
 * A controller method and the path and HTTP methods it answers; no HTTP methods means any.
 */
@Data
public class HandlerMapping {
	String path;
	/**
	 * Never null when built from an annotation, since an annotation's array value defaults to
	 * empty rather than null.
	 */
	RequestMethod[] requestMethods;
	Object controller;
	Method method;

	public HandlerMapping(String path, RequestMethod[] requestMethods, Object controller, Method method) {
		this.path = path;
		this.requestMethods = requestMethods;
		this.controller = controller;
		this.method = method;
	}
}
