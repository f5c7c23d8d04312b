package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import org.json.JSONArray;
import org.json.JSONObject;

// Configured resource states and their settings.
public class ResourceStateInfoUtil {

	private static final ResourceStateInfoUtil INSTANCE = new ResourceStateInfoUtil();

	private ResourceStateInfoUtil() {
	}

	public static ResourceStateInfoUtil getInstance() {
		return INSTANCE;
	}

	// All ResourceState rows.
	public DataObject getAllResourceStateDO() throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.getAllResourceStateDO");
	}

	// All states for the views.
	public JSONArray getAllResourceStatesAsJSON() throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.getAllResourceStatesAsJSON");
	}

	// State settings keyed by lower-case column name, e.g. "maintainownership".
	public JSONObject getResourceStateDetails(Long stateId) throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.getResourceStateDetails");
	}

	public boolean isOwnershipEnabled(Long stateId) throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.isOwnershipEnabled");
	}

	public boolean isOwnershipMandatory(Long stateId) throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.isOwnershipMandatory");
	}

	public boolean isScanEnabled(Long stateId) throws Exception {
		throw new UnsupportedOperationException("ResourceStateInfoUtil.isScanEnabled");
	}
}
