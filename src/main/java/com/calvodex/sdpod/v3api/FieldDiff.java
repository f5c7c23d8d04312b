/*
 * Immutable record of one field's change. It holds the old and the new value exactly as passed,
 * and either may be null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

// Old and new value of one field.
public class FieldDiff {

	private final Field field;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(Field field, Object oldValue, Object newValue) {
		this.field = field;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Field getField() {
		return field;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
