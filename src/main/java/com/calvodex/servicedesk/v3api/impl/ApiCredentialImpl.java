/*
 * Wraps the user credential that AuthUtil gives for the current thread, fixed when the object is
 * constructed.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

// API credential of the user signed in on the current thread, taken when it is created.
public class ApiCredentialImpl implements ApiCredential {

	private final Credential userCredential;

	public ApiCredentialImpl() {
		// The credential is captured once, so an object built on one thread keeps that user even
		// when it is used on another thread.
		this.userCredential = AuthUtil.getUserCredential();
	}

	public Credential getUserCredential() {
		return userCredential;
	}
}
