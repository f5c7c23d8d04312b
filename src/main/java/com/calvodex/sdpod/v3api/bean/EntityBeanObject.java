/*
 * JSON-backed record that adds accessors keyed by Field, turns nested objects into beans on
 * demand, and makes deep clones. Subclasses reuse copyTo, so each clone returns the subclass type.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One record as JSON, keyed by API field name; Field-keyed accessors use the field's name.
public class EntityBeanObject extends JSONObject implements Cloneable {

	public EntityBeanObject() {
		super();
	}

	public Object get(Field field) {
		return get(field.getName());
	}

	// A null value is stored as JSON null, so the field stays present.
	public EntityBeanObject put(Field field, Object value) {
		// Example: put(field, null) stores JSONObject.NULL, so isNull(field) is true and has(field
		// name) is still true.
		put(field.getName(), value == null ? JSONObject.NULL : value);
		return this;
	}

	public boolean isNull(Field field) {
		return isNull(field.getName());
	}

	public JSONObject optJSONObject(Field field) {
		return optJSONObject(field.getName());
	}

	// Record id, null when absent or JSON null.
	public Long getId() {
		// A non-numeric id value makes getLong throw JSONException.
		return isNull("id") ? null : getLong("id");
	}

	// Nested bean of a reference field; a plain JSONObject value is replaced by a bean holding its entries.
	public EntityBeanObject getEntityBeanObject(String key) {
		// get throws JSONException when the key is absent, so this method never returns null.
		Object value = get(key);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject) {
			EntityBeanObject bean = new EntityBeanObject();
			JSONObject source = (JSONObject) value;
			for (String name : source.keySet()) {
				bean.put(name, source.get(name));
			}
			// The new bean is stored back, so later calls return the same instance, and changes
			// made through it appear in this record.
			put(key, bean);
			return bean;
		}
		// JSON null, arrays and scalar values all end here.
		throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not an entity bean.");
	}

	// Deep copy: nested objects and arrays are copied too, so the copy shares nothing mutable.
	@Override
	public EntityBeanObject clone() {
		EntityBeanObject copy = new EntityBeanObject();
		copyTo(copy);
		return copy;
	}

	protected void copyTo(EntityBeanObject target) {
		for (String key : keySet()) {
			target.put(key, deepCopy(opt(key)));
		}
	}

	private static Object deepCopy(Object value) {
		// Nested beans go through their own clone, so a nested AssetBean is copied as an
		// AssetBean.
		if (value instanceof EntityBeanObject) {
			return ((EntityBeanObject) value).clone();
		}
		if (value instanceof JSONObject) {
			JSONObject source = (JSONObject) value;
			JSONObject copy = new JSONObject();
			for (String key : source.keySet()) {
				copy.put(key, deepCopy(source.opt(key)));
			}
			return copy;
		}
		if (value instanceof JSONArray) {
			JSONArray source = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				copy.put(deepCopy(source.opt(i)));
			}
			return copy;
		}
		// Strings, numbers, booleans and JSONObject.NULL are returned as they are.
		return value;
	}
}
