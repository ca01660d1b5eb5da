/*
 * Sorts request paths into static and dynamic and resolves static ones to file paths. Both public
 * methods first strip the query and percent-decode the path, then test it against the configured
 * web-app prefixes. A match is served from that app's directory, falling back to its index.html,
 * while other paths are looked up under /webroot on the classpath.
 */
package com.telvirel.server.netty.util;

import com.telvirel.server.netty.conf.ServerConf;

import io.netty.handler.codec.http.FullHttpRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ResourceUtil {

    private static final String CLASSPATH_ROOT = "/webroot";

    public static String getStaticResourcePath(FullHttpRequest request) throws UnsupportedEncodingException {
        String uri = sanitizePath(request);

        // The prefix test runs on the raw path, before any index mapping below.
        boolean isWebResource = ResourceUtil.staticWebResource(uri);
        if(!isWebResource){
            // 类路径文件只从 /webroot 下取，不允许通过 .. 访问其外的文件
            URL url = ResourceUtil.class.getResource(CLASSPATH_ROOT + uri);
            if(url!=null && Paths.get(CLASSPATH_ROOT + uri).normalize().startsWith(CLASSPATH_ROOT)){
                // URL paths keep percent escapes, so decoding turns, for example, "%20" back into
                // a space before the path is used as a file path.
                return URLDecoder.decode(url.getPath(),"utf-8");
            }else{
                return null;
            }
        }

        // If the mapped path no longer starts with any app prefix, the loop matches nothing and
        // the mapped path is returned unchanged.
        if(ServerConf.WEB_INDEX_MAPPING.containsKey(uri)){
            uri = ServerConf.WEB_INDEX_MAPPING.get(uri);
        }

        for(Map.Entry<String,String> item: ServerConf.WEB_APPS.entrySet()){
            if(uri.startsWith(item.getKey())){
                // Example on Unix: a prefix "/app" mapped to "/srv/app" turns "/app/js/a.js" into
                // the relative "/js/a.js" and then into "/srv/app/js/a.js". The first matching
                // entry in the map's iteration order wins.
                String relativePath = uri.substring(item.getKey().length()).replace("/",File.separator);
                uri = PathUtil.join(item.getValue(),relativePath);

                File file = new File(uri);
                // 不允许通过 .. 访问应用目录之外的文件
                if(!file.exists() || !file.isFile()
                        || !file.getAbsoluteFile().toPath().normalize().startsWith(new File(item.getValue()).getAbsoluteFile().toPath().normalize())){
                    // Missing files, directories and paths that normalize outside the app
                    // directory all resolve to the app's index.html.
                    uri = PathUtil.join(item.getValue(),"index.html");
                }
                break;
            }
        }

        return uri;
    }

    private static boolean staticWebResource(String uri){
        boolean isWebResource = false;
        for(Map.Entry<String,String> item:ServerConf.WEB_APPS.entrySet()){
            if(uri.startsWith(item.getKey())){
                isWebResource = true;
                break;
            }
        }
        return isWebResource;
    }

    public static boolean staticResource(FullHttpRequest request){

        String uri = sanitizePath(request);

        // Websocket upgrade paths are never static, even when they contain a dot.
        if(uri.startsWith(ServerConf.BOOTSTRAP_WEBSOCKET_PREFIX)){
            return false;
        }
        boolean isWebResource = staticWebResource(uri);
        if(isWebResource){
            return true;
        }

        // Any other path counts as static only if its last segment has a dot: "/css/site.css" is
        // static, while "/api/user" and "/dir/" are not.
        String fileName = uri;
        if(fileName.indexOf("/")!=-1){
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
        }

        if(fileName.indexOf(".")==-1){
            return false;
        }

        return true;
    }

    private static String sanitizePath(FullHttpRequest request){
        // The query is dropped before decoding, and decoding also turns "+" into a space.
        String uri = StringUtils.substringBefore(request.uri(), "?");
        try {
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this is not expected to be reached.
            throw new Error(e);
        }
        // "%3F" decodes to "?", so the path is cut again at the first decoded "?".
        if (uri.indexOf("?") != -1) {
            uri = uri.substring(0, uri.indexOf("?"));
        }
        return uri;
    }
}
