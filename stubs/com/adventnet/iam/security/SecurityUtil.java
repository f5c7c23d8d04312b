// Stand-in for the platform security filter's helpers: the current thread's HTTP request, set by the start's servlet filter.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public final class SecurityUtil {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

	private SecurityUtil() {
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
	}

	public static void clearCurrentRequest() {
		CURRENT.remove();
	}

	public static String getContextPath(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalStateException("No HTTP request on this thread");
		}
		return request.getContextPath();
	}
}
