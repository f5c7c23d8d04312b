/*
 * Compares entity beans key by key and builds reference beans. getDiff reads the current API
 * request's entity, when there is one, to attach field definitions to each change.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers on entity beans.
 */
public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/**
	 * Field name -> difference between the two beans, for every field whose value changed; empty
	 * when they are equal.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Map<String, FieldDiff> diffs = new LinkedHashMap<>();
		APIRequest request = APIContext.getAPIRequest();
		Entity entity = request != null ? request.entity : null;
		// Only the keys of newBean are scanned, so a key present only in oldBean is never
		// reported. A null oldBean makes every non-null new value a change.
		for (String key : newBean.keySet()) {
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			Object newValue = newBean.opt(key);
			// JSON values are compared by content through similar, and other values through
			// equals, so an Integer 5 against a Long 5 counts as a change.
			boolean same = oldValue == null ? newValue == null
					: oldValue instanceof org.json.JSONObject ? ((org.json.JSONObject) oldValue).similar(newValue)
					: oldValue instanceof org.json.JSONArray ? ((org.json.JSONArray) oldValue).similar(newValue) : oldValue.equals(newValue);
			if (!same) {
				// Without a request, or when the entity lacks the field, a bare Field named by the
				// key is used.
				Field field = entity != null && entity.getFieldByName(key) != null ? entity.getFieldByName(key) : new Field(key);
				diffs.put(key, new FieldDiff(field, oldValue, newValue));
			}
		}
		return diffs;
	}

	/**
	 * A light bean of the record id of the entity, as written for a reference value.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		EntityBeanObject bean = new EntityBeanObject();
		bean.put(entity.getIdentifierField(), id);
		return bean;
	}
}
