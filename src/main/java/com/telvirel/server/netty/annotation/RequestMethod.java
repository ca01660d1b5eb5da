/*
 * The HTTP request methods, from GET to TRACE, as enum constants.
 */
package com.telvirel.server.netty.annotation;

public enum RequestMethod {

    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE

}
