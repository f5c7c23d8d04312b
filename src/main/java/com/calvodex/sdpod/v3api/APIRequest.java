/*
 * Carries one v3 API call from parsing to response. getInstance copies the target, id and
 * operation out of InputData, builds a default path and picks the user, and the servlet then
 * overwrites the path fields. beginTxn, commitTxn and endTxn must run in that order, with endTxn
 * rolling back anything begun and not committed.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.api.validator.RequestPolicy;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.UserTransaction;

// One v3 API call: target, operation, input, caller, and after execution its response.
public class APIRequest {

	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public String convenienceOperationName;
	public String reqPath;
	public String firstTokenInPath;
	public Long userId;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	// Record ids of the path by entity name: under a parent path, the parent record's id.
	public Map<String, Long> entityIDMap = new HashMap<>();
	public AuthInfo authInfo = new AuthInfo();
	public RequestPolicy requestPolicy = new RequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;

	private boolean internalCall;
	/**
	 * Per-request scratch values shared between steps of one call; a missing key reads as null.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();
	private UserTransaction transaction;
	private boolean committed;

	public static APIRequest getInstance(InputData data, NavigationInfo navigationInfo, boolean internalCall, EntityOperation operation) {
		APIRequest request = new APIRequest();
		request.inputData = data;
		request.entity = data.getEntity();
		request.entityId = data.getCurrentEntityID();
		request.operation = operation;
		request.navigationInfo = navigationInfo;
		request.internalCall = internalCall;
		// Entity path "tickets" with id 7 gives "/tickets/7"; without an id the path is just
		// "/tickets".
		request.reqPath = "/" + request.entity.getPath() + (request.entityId != null ? "/" + request.entityId : "");
		request.firstTokenInPath = request.entity.getPath();
		request.authInfo.originalEntityOperation = operation;
		request.authInfo.parentInfo = navigationInfo;
		// Internal calls run on behalf of code that has already been authorised.
		request.requestPolicy.skipAuthorization = internalCall;
		Credential credential = AuthUtil.getUserCredential();
		APIRequest outer = APIContext.getAPIRequest();
		// The signed-in user comes first, then the user of an outer request on the same thread (a
		// nested call), else null.
		request.userId = credential != null ? credential.getUserId() : outer != null ? outer.userId : null;
		// Only internal calls fall back to the mandatory user, and any failure there aborts
		// building the request.
		if (request.userId == null && internalCall) {
			try {
				request.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
			} catch (Exception e) {
				throw new IllegalStateException("No user to run the internal API call as", e);
			}
		}
		return request;
	}

	public boolean isInternalCall() {
		return internalCall;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public void beginTxn() throws Exception {
		UserTransaction txn = ResourcesUtil.getInstance().getUserTransaction();
		txn.begin();
		// Stored only after begin succeeds, so a failed begin leaves nothing for commitTxn or
		// endTxn to act on.
		transaction = txn;
		// Reset so that a transaction begun again after an earlier commit is still rolled back by
		// endTxn.
		committed = false;
	}

	public void commitTxn() throws Exception {
		if (transaction == null) {
			throw new IllegalStateException("No transaction was begun for this request");
		}
		transaction.commit();
		// Stays false when commit throws, so a following endTxn calls rollback.
		committed = true;
	}

	// Rolls back a transaction begun here and not committed; does nothing otherwise.
	public void endTxn() throws Exception {
		UserTransaction txn = transaction;
		// Cleared before rolling back, so a second endTxn does nothing even if the rollback threw.
		transaction = null;
		if (txn != null && !committed) {
			txn.rollback();
		}
	}
}
