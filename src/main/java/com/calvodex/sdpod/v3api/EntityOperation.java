/*
 * Entity.getDefinedRoles keys its role lookup on each constant's lowercased name.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET,
	ADD,
	UPDATE,
	DELETE
}
