/*
 * Field subclass for user-defined fields. It adds an id, the holder field and optional extra info.
 * It answers true to isDynamicField, which lets callers tell it apart from plain fields.
 * isSelectable depends on the display type inherited from Field.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants;

import org.json.JSONObject;

// A user-defined field, held under a UDF holder field of its entity.
public class DynamicField extends Field {

	private Long id;
	private Field udfHolder;
	private JSONObject additionalInfo;

	public DynamicField(String name) {
		super(name);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Field getUdfHolder() {
		return udfHolder;
	}

	public void setUdfHolder(Field udfHolder) {
		this.udfHolder = udfHolder;
	}

	// Extra info, e.g. {"category": {"name": ..}} for category fields; null otherwise.
	public JSONObject getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(JSONObject additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	// Pick-list style field (its values are options), from its display type.
	public boolean isSelectable() {
		// When getFieldType returns null, the field counts as not selectable.
		CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(getDisplayType());
		return type != null && type.isSelectable();
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}
}
