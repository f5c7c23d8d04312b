package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.tools.prevalent.Wield;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

// Helpers of the v3 API: i18n, output formatting, validation and internal API calls.
public class SDPAPIUtil {

	private static final String BUNDLE_NAME = "resources.ApplicationResources";

	private SDPAPIUtil() {
	}

	// Text of the key in the application resource bundle; the key itself when the bundle has no such key.
	public static String getI18NString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	// As getI18NString(key), with {0}, {1}... replaced by the params.
	public static String getI18NString(String key, Object[] params) {
		String text = getI18NString(key);
		return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
	}

	// a AND b; either may be null.
	public static Criteria mergeCriteria(Criteria a, Criteria b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return a.and(b);
	}

	public static boolean validateLicenseForEntity(String entityName) {
		return Wield.getInstance().isModuleEnabled(entityName);
	}

	public static boolean isAPIAllowedInDemoSetup(Entity entity, EntityOperation operation) throws Exception {
		throw new UnsupportedOperationException("SDPAPIUtil.isAPIAllowedInDemoSetup");
	}

	public static Object getDoubleObject(Object value) {
		throw new UnsupportedOperationException("SDPAPIUtil.getDoubleObject");
	}

	public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
		throw new UnsupportedOperationException("SDPAPIUtil.getDateOrDateTimeObject");
	}

	public static JSONObject getDateTimeObject(Object value) throws Exception {
		long millis = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		return new JSONObject().put("value", String.valueOf(millis))
				.put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis)));
	}

	public static Object getTimeDiffObject(Object value) {
		throw new UnsupportedOperationException("SDPAPIUtil.getTimeDiffObject");
	}

	public static String getDisplayValue(Field field, Object value) throws Exception {
		throw new UnsupportedOperationException("SDPAPIUtil.getDisplayValue");
	}

	public static Long validateMemoryFieldAndGetBaseValue(JSONObject memoryValue, Field field) throws Exception {
		throw new UnsupportedOperationException("SDPAPIUtil.validateMemoryFieldAndGetBaseValue");
	}

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		JSONObject bean = getJSONObjectForEntity(entity.getName(), id, EntityOperation.GET, null, null, true, null);
		JSONObject partial = new JSONObject();
		if (bean != null) {
			partial.put("id", bean.get("id"));
			if (bean.has("name")) {
				partial.put("name", bean.get("name"));
			}
		}
		return partial;
	}

	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, Object a4, Object a5, boolean b6, Object a7) throws Exception {
		// Internal call; the other arguments select options (fields, navigation, cache) these flows do not use.
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, id), null, true, operation);
		try {
			return (JSONObject) entity.getHandlerInstance().handleAPICall(request).er.getData();
		} catch (SDPAPIException e) {
			if (e.getStatusCode() == 4007) {
				return null;
			}
			throw e;
		}
	}

	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, Object a3, boolean b4, boolean b5) throws Exception {
		APIRequest request = invokeListAPICall(entityName, listInfo, a3, null, b4, b5);
		return (JSONArray) request.er.getData();
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, Object a3, Object a4, boolean b5, boolean b6) throws Exception {
		// Internal list call; list_info gets has_more_rows written into it.
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", listInfo), entity, null), null, true, EntityOperation.GET);
		entity.getHandlerInstance().handleAPICall(request);
		return request;
	}
}
