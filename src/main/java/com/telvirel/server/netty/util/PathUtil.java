/*
 * Joins path segments with the platform separator so that exactly one separator sits at each
 * boundary when at most one side already has one; for example, on Unix join("a/", "/b", "c") gives
 * "a/b/c".
 */
package com.telvirel.server.netty.util;

import java.io.File;

public class PathUtil {

    public static String join(String... parts){
        // parts must hold at least one element, or this index throws.
        String path = parts[0];
        for(int i=1;i<parts.length;i++){
            if(path.endsWith(File.separator)){
                if(parts[i].startsWith(File.separator)){
                    // Only one leading separator is dropped, so "a/" plus "//b" gives "a//b".
                    path = path + parts[i].substring(1);
                }else{
                    path = path + parts[i];
                }
            }else{
                if(parts[i].startsWith(File.separator)){
                    path = path + parts[i];
                }else{
                    path = path + File.separator + parts[i];
                }
            }
        }
        return path;
    }

}
