/*
 * Turns a full HTTP request into a RequestParameters value holding named values and uploaded
 * files. Query parameters go in first. Then, only for multipart or form-urlencoded bodies, each
 * body field overwrites any query value of the same name, and each file is copied into a list.
 * Other bodies, such as JSON, add nothing.
 */
package com.telvirel.server.netty.util;

import com.telvirel.server.netty.context.RequestParameters;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestUtil {

    /**
     * Query string values, then the fields and files of a form-encoded or multipart body. A name
     * given more than once in the query string maps to the list of its values.
     */
    public static RequestParameters getRequestParameters(FullHttpRequest request) throws IOException {
        Map<String, Object> paramMap = new HashMap<>();
        List<FileUpload> fileUploads = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(request.uri()).parameters().entrySet()) {
            List<String> values = entry.getValue();
            // Example: "?a=1&a=2&b=3" gives a → ["1", "2"] and b → "3", so readers of the map must
            // accept either a String or a List.
            paramMap.put(entry.getKey(), values.size() == 1 ? values.get(0) : values);
        }

        // The empty default keeps startsWith from failing when the header is absent; startsWith
        // also accepts a trailing charset parameter.
        String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
        if (HttpPostRequestDecoder.isMultipart(request)
                || contentType.startsWith(HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED.toString())) {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
            try {
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof FileUpload) {
                        // a copy, so the file stays readable after the decoder is destroyed
                        fileUploads.add(((FileUpload) data).copy());
                    } else if (data instanceof Attribute) {
                        // A body field replaces a query value of the same name, and a repeated
                        // body field keeps only its last value.
                        paramMap.put(data.getName(), ((Attribute) data).getValue());
                    }
                }
            } finally {
                // Runs even when decoding throws, freeing the decoder's parsed data; this is why
                // uploads were copied before this point.
                decoder.destroy();
            }
        }
        return new RequestParameters(paramMap, fileUploads);
    }

}
