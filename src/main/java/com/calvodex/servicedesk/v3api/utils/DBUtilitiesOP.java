/*
 * Holds one shared DBUtilitiesOP, created when the class loads and reached only through
 * getInstance, since the constructor is private.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.utils.DButilities;

// The product's database helper of the v3 API.
public class DBUtilitiesOP extends DButilities {

	private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

	private DBUtilitiesOP() {
	}

	public static DBUtilitiesOP getInstance() {
		return INSTANCE;
	}
}
