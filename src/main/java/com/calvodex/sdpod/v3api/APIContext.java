/*
 * Holder that APIServlet fills before authorisation and handling and clears in its finally block.
 * APIRequest.getInstance reads it so a nested call inherits the outer user.
 */
package com.calvodex.sdpod.v3api;

// The API request the current thread is serving.
public class APIContext {

	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	private APIContext() {
	}

	// Null outside an API call.
	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		// Null removes the entry, so a thread reused later keeps no request.
		if (apiRequest == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(apiRequest);
		}
	}

	// User the current request runs as, null outside an API call.
	public static Long getLoggedInUserId() {
		APIRequest apiRequest = REQUEST.get();
		return apiRequest == null ? null : apiRequest.userId;
	}
}
