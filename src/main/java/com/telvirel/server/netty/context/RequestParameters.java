/*
 * Holds a request's parameters by name together with its uploaded files; Lombok @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.telvirel.server.netty.context;

import io.netty.handler.codec.http.multipart.FileUpload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class RequestParameters {
	Map<String, Object> paramMap = new HashMap<>();
	List<FileUpload> fileUploads;

	public RequestParameters(Map<String, Object> paramMap, List<FileUpload> fileUploads) {
		this.paramMap = paramMap;
		this.fileUploads = fileUploads;
	}
}
