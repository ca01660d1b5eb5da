package com.telvirel.server.netty.util;

import java.io.File;

public class PathUtil {

    public static String join(String... str){
        String ss = str[0];
        for(int i=1;i<str.length;i++){
            if(ss.endsWith(File.separator)){
                if(str[i].startsWith(File.separator)){
                    ss = ss + str[i].substring(1);
                }else{
                    ss = ss + str[i];
                }
            }else{
                if(str[i].startsWith(File.separator)){
                    ss = ss + str[i];
                }else{
                    ss = ss + File.separator + str[i];
                }
            }
        }
        return ss;
    }

}
