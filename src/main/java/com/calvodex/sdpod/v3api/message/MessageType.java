/*
 * The lowercase names are what EntityMessages writes as the block "status" and as each entry's
 * "type".
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Status of one response message; getName() is the value written to the response.
 */
public enum MessageType {
	SUCCESS("success"),
	FAILED("failed");

	private final String name;

	MessageType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
