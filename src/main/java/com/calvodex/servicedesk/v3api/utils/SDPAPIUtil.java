/*
 * Static helpers that the v3 API handlers share. They look up messages in the application resource
 * bundle, merge criteria, answer licence and demo questions, and turn raw column values into
 * {value, display_value} JSON for output. getJSONObjectForEntity and invokeListAPICall run an API
 * call in-process: they build an APIRequest and hand it to the entity's own handler, so one
 * handler can read another entity's records. No state is kept between calls.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.tools.prevalent.Wield;
import java.text.DecimalFormat;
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
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;

// Helpers of the v3 API: i18n, output formatting, validation and internal API calls.
public class SDPAPIUtil {

	/**
	 * Base name only; getBundle(String) resolves it for the JVM's default locale, since no locale
	 * is passed.
	 */
	private static final String BUNDLE_NAME = "resources.ApplicationResources";

	private SDPAPIUtil() {
	}

	// Text of the key in the application resource bundle; the key itself when the bundle has no such key.
	public static String getI18NString(String key) {
		try {
			// A missing bundle also throws MissingResourceException, so it too yields the key;
			// ResourceBundle caches loaded bundles, so repeated calls do not reload the file.
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	// As getI18NString(key), with {0}, {1}... replaced by the params.
	public static String getI18NString(String key, Object[] params) {
		String text = getI18NString(key);
		// With no params the text is returned untouched, so quotes in it are not read as
		// MessageFormat escapes; e.g. text "Field {0} is invalid" with {"name"} gives "Field name
		// is invalid".
		return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
	}

	// a AND b; either may be null.
	public static Criteria mergeCriteria(Criteria a, Criteria b) {
		// Both null returns null, meaning no filter at all.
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

	// The online demo set-up is read-only: only reads go through.
	public static boolean isAPIAllowedInDemoSetup(Entity entity, EntityOperation operation) throws Exception {
		// The entity is not looked at; the answer depends on the operation alone.
		return operation == EntityOperation.GET;
	}

	// {value, display_value "1,234.50"}; JSON null when there is no value.
	public static Object getDoubleObject(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return JSONObject.NULL;
		}
		// Text is trimmed and parsed, so a non-numeric string throws NumberFormatException to the
		// caller.
		double number = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		// Example: 1234.5 gives value 1234.5 and display_value "1,234.50" in the default locale's
		// separators; two decimals always show, rounded half-even as DecimalFormat does by
		// default.
		return new JSONObject().put("value", number).put("display_value", new DecimalFormat("#,##0.00").format(number));
	}

	// Date fields show the day only; other time fields show the date and time.
	public static Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
		// A null field or any type but DATE gets date-and-time output.
		if (field == null || field.getFieldType() != FieldType.DATE) {
			return getDateTimeObject(value);
		}
		// Needs a non-null value (getDisplayValue checks before calling); text is parsed without
		// trimming.
		long millis = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		// display_value uses the JVM's default time zone and locale, e.g. 0 in UTC gives "Jan 1,
		// 1970", while value keeps the raw millisecond count as a string.
		return new JSONObject().put("value", String.valueOf(millis)).put("display_value", new SimpleDateFormat("MMM d, yyyy").format(new Date(millis)));
	}

	public static JSONObject getDateTimeObject(Object value) throws Exception {
		long millis = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		// Same shape with a 12-hour clock and AM/PM marker, e.g. 0 in UTC gives "Jan 1, 1970 12:00
		// AM".
		return new JSONObject().put("value", String.valueOf(millis))
				.put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis)));
	}

	// A duration in milliseconds as {value, display_value "26 hrs 5 mins"}; JSON null when there is none.
	public static Object getTimeDiffObject(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return JSONObject.NULL;
		}
		long millis = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		// Integer division drops leftover seconds and hours never fold into days: 94,000,000 ms is
		// 1566 minutes, shown as "26 hrs 6 mins".
		long minutes = millis / 60000;
		return new JSONObject().put("value", String.valueOf(millis)).put("display_value", (minutes / 60) + " hrs " + (minutes % 60) + " mins");
	}

	// The value as text shown to people: "" for none, the display_value of time fields, the name of a reference.
	public static String getDisplayValue(Field field, Object value) throws Exception {
		if (value == null || JSONObject.NULL.equals(value)) {
			return "";
		}
		// Raw date values are wrapped first so they gain a display_value; values already in JSON
		// form are used as they are.
		if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && !(value instanceof JSONObject)) {
			value = getDateOrDateTimeObject(value, field);
		}
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			// Lookup order is display_value, then name for a reference, else the whole object as
			// JSON text.
			return obj.has("display_value") ? obj.get("display_value").toString() : obj.has("name") ? obj.get("name").toString() : obj.toString();
		}
		return value.toString();
	}

	// Bytes of a memory value {value, unit} (unit one of MEMORY_ALLOWED_UNITS; no value: its base_value); 4001 when invalid.
	public static Long validateMemoryFieldAndGetBaseValue(JSONObject memoryValue, Field field) throws Exception {
		try {
			// base_value is used only when value is absent; a negative or non-numeric base_value
			// ends in the exception below.
			if (!memoryValue.has("value") && memoryValue.has("base_value")) {
				long base = Long.parseLong(memoryValue.get("base_value").toString().trim());
				if (base >= 0) {
					return base;
				}
			} else {
				// The unit's index in MEMORY_ALLOWED_UNITS is the power of 1024, so that order
				// matters: a unit at index 2 with value 1.5 gives Math.round(1.5 × 1048576) =
				// 1572864. An unknown unit gives -1 and is rejected.
				int power = SDPAPIConstants.MEMORY_ALLOWED_UNITS.indexOf(memoryValue.optString("unit", "B").toUpperCase());
				// A missing value makes get throw JSONException, and bad text makes parseDouble
				// throw NumberFormatException; both are caught below. NaN fails the amount >= 0
				// test.
				double amount = Double.parseDouble(memoryValue.get("value").toString().trim());
				if (power >= 0 && amount >= 0 && !Double.isInfinite(amount)) {
					return Math.round(amount * Math.pow(1024, power));
				}
			}
		} catch (RuntimeException invalid) {
			// not a number
		}
		throw new SDPAPIException(4001, field != null ? field.getName() : "memory");
	}

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		// A null result, from status 4007, leaves the partial object empty.
		JSONObject bean = getJSONObjectForEntity(entity.getName(), id, EntityOperation.GET, null, null, true, null);
		JSONObject partial = new JSONObject();
		if (bean != null) {
			// Only id and, when present, name are copied.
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
			// The result is read from request.er and cast, so the handler must produce a single
			// JSONObject for this call.
			return (JSONObject) entity.getHandlerInstance().handleAPICall(request).er.getData();
		} catch (SDPAPIException e) {
			// Status 4007 becomes a null result; every other SDPAPIException propagates.
			if (e.getStatusCode() == 4007) {
				return null;
			}
			throw e;
		}
	}

	public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, Object a3, boolean b4, boolean b5) throws Exception {
		// a3, b4 and b5 are forwarded unchanged, and null fills invokeListAPICall's fourth
		// argument.
		APIRequest request = invokeListAPICall(entityName, listInfo, a3, null, b4, b5);
		return (JSONArray) request.er.getData();
	}

	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, Object a3, Object a4, boolean b5, boolean b6) throws Exception {
		// Internal list call; list_info gets has_more_rows written into it.
		Entity entity = Entity.getByName(entityName);
		// The caller's own listInfo object is stored under list_info, so anything the handler
		// writes there is visible to the caller afterwards.
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", listInfo), entity, null), null, true, EntityOperation.GET);
		entity.getHandlerInstance().handleAPICall(request);
		// The whole request is returned so that callers can read both its data and the list info.
		return request;
	}
}
