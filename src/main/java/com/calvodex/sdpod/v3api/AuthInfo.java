/*
 * Plain holder with public, unvalidated fields for an authorization check: the prior bean, the
 * operation name and entity operation, and the parent navigation with the operation to check on
 * it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

// Authorization context handed to isAuthorized.
public class AuthInfo {

	public EntityBeanObject oldBean;
	public String operationName;
	public EntityOperation originalEntityOperation;
	public NavigationInfo parentInfo;
	public EntityOperation parentOpertionToCheck;
}
