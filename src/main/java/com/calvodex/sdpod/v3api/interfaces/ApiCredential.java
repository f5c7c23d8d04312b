package com.calvodex.sdpod.v3api.interfaces;

/**
 * Credential of the user the current API request runs for (ApiInterface.getApiCredential()).
 */
public interface ApiCredential {
}
