/*
 * Creates one ApiImpl at class load and returns that same shared object to every caller.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.servicedesk.v3api.impl.ApiImpl;

/**
 * Gives the framework the product's ApiInterface implementation.
 */
public class ApiInterfaceUtil {

	private static final ApiInterface API_INTERFACE_IMPL = new ApiImpl();

	public static ApiInterface getApiInterfaceImpl() {
		return API_INTERFACE_IMPL;
	}
}
