/*
 * Marks a class, readable through reflection at runtime, with an optional string value that
 * defaults to empty.
 */
package com.telvirel.server.netty.websocket;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) //注解只能放在类上
@Retention(RetentionPolicy.RUNTIME)
public @interface Websocket {
    String value() default "";
}
