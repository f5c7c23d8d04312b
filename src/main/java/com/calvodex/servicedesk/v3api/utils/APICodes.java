/*
 * Holds numeric API error codes as enum constants inside a class that has no instances.
 */
package com.calvodex.servicedesk.v3api.utils;

public class APICodes {

	private APICodes() {
	}

	// Named API error codes; the message of code N is the i18n key "apicodes.N".
	public static enum CodeEnum {
		/**
		 * getCode returns 4016, so the message key is "apicodes.4016".
		 */
		UDF_OPTION_SELECTION_LIMIT_EXCEEDED(4016);

		private final int code;

		CodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
