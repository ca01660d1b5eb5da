/*
 * Entry point: logs the server configuration, then starts NettyServer with this class, whose
 * annotation adds no scan packages.
 */
package com.telvirel.server.netty;

import com.telvirel.server.netty.annotation.BootstrapApplication;
import com.telvirel.server.netty.conf.ServerConf;

@BootstrapApplication
public class Bootstrap {

    public static void main(String[] args) throws Exception {
        ServerConf.logConfigure();
        NettyServer.run(Bootstrap.class);
    }

}
