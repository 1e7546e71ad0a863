/*
 * Holds a request URL with an optional query string, which buildParameter assembles from a map.
 */
package com.java.common.http;

import java.io.Serializable;
import java.util.Map;

public class Parameter implements Serializable {
	private String url;
	private String parameterContent;

	public Parameter(String url) {
		this.url = url;
	}

	public Parameter(String url, String parameterContent) {
		this.url = url;
		this.parameterContent = parameterContent;
	}

	public String getUrl() {
		return url;
	}

	public synchronized String getParameterContent() {
		return parameterContent;
	}

	/**
	 * A null or empty map gives no query string. Otherwise pairs are appended unencoded in map
	 * iteration order, so {a=1, b=2} can give "?a=1&b=2&", trailing ampersand included.
	 */
	public static Parameter buildParameter(String url,
			Map<String, String> parameterMap) {

		if (parameterMap == null || parameterMap.size() == 0) {
			return new Parameter(url);
		}
		StringBuilder content = new StringBuilder("?");
		for (String key : parameterMap.keySet()) {
			String value = parameterMap.get(key);
			content.append(key);
			content.append("=");
			content.append(value);
			content.append("&");
		}
		return new Parameter(url, content.toString());
	}
}
