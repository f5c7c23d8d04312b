/*
 * Holds the operation codes DataRecorder compares with; the class cannot be instantiated.
 */
package com.calvodex.zrmeinteg.common;

// Operation codes of changes recorded for the integration sync (same numbers as a row's operation index).
public class ZRMEHandlerConstant {

	public static final int OPERATION_UPDATE = 2;

	public static final int OPERATION_DELETE = 3;

	private ZRMEHandlerConstant() {
	}
}
