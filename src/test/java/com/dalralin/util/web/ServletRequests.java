package com.dalralin.util.web;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet requests for the tests of what reads a request's parameters.
 */
public class ServletRequests {

	private ServletRequests() {
	}

	/**
	 * A request that carries only these parameters.
	 */
	public static HttpServletRequest withParameters(final Map<String, String[]> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(ServletRequests.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getParameterValues":
						return params.get(args[0]);
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * A request whose one parameter, of the blank name every hidden parameter
	 * name has here, has this value; none when null.
	 */
	public static HttpServletRequest withBlankNamedParameter(String value) {
		return withParameters(value == null ? Collections.<String, String[]> emptyMap()
				: Collections.singletonMap("", new String[] { value }));
	}
}
