/*
 * Checks that Parameter.buildParameter keeps the URL apart and joins map entries into a query
 * string; the LinkedHashMap fixes the entry order that the expected string depends on.
 */
package com.java.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterTest {

	@Test
	public void buildsQueryString() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("a", "1");
		map.put("b", "x y");
		Parameter parameter = Parameter.buildParameter("http://127.0.0.1/p", map);
		assertEquals("http://127.0.0.1/p", parameter.getUrl());
		// Each pair ends with '&' and the space in "x y" is left unencoded.
		assertEquals("?a=1&b=x y&", parameter.getParameterContent());
		// An empty map and a null map both give null content, not an empty string.
		assertNull(Parameter.buildParameter("http://127.0.0.1/p", new HashMap<String, String>()).getParameterContent());
		assertNull(Parameter.buildParameter("http://127.0.0.1/p", null).getParameterContent());
	}
}
