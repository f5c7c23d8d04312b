/*
 * Mutable bean describing one custom module: its id, names, primary field, creator, active and
 * draft flags, entity kind, permission, string settings and sub-entities. Plain getters and
 * setters hold the scalar values, while the configuration map and the sub-entity list follow their
 * own null rules.
 */
package com.calvodex.common.util;

import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.SubEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDModuleDetail {

	private Long id;
	private String name;
	private String displaySingularName;
	private String primaryField;
	private Long createdBy;
	private boolean active;
	private boolean draft;
	private CustomModuleConstants.CustomEntityType customEntityType;
	private CustomPermission modulePermission;
	/**
	 * Never holds a null value, because the setter removes the key instead, so a null from
	 * getModuleConfiguration always means the key is absent.
	 */
	private Map<String, String> moduleConfiguration = new HashMap<>();
	/**
	 * Never null: it starts empty, and setSubEntities swaps a null argument for a new empty list.
	 */
	private List<SubEntity> subEntities = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplaySingularName() {
		return displaySingularName;
	}

	public void setDisplaySingularName(String displaySingularName) {
		this.displaySingularName = displaySingularName;
	}

	public String getPrimaryField() {
		return primaryField;
	}

	public void setPrimaryField(String primaryField) {
		this.primaryField = primaryField;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDraft() {
		return draft;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	public CustomModuleConstants.CustomEntityType getCustomEntityType() {
		return customEntityType;
	}

	public void setCustomEntityType(CustomModuleConstants.CustomEntityType customEntityType) {
		this.customEntityType = customEntityType;
	}

	public CustomPermission getModulePermission() {
		return modulePermission;
	}

	public void setModulePermission(CustomPermission modulePermission) {
		this.modulePermission = modulePermission;
	}

	// Value of one configuration key (e.g. "import_enabled"), null when absent.
	public String getModuleConfiguration(String key) {
		return moduleConfiguration.get(key);
	}

	public void setModuleConfiguration(String key, String value) {
		if (value == null) {
			// A key that held "true" and is then set to null leaves no entry, rather than an entry
			// mapped to null.
			moduleConfiguration.remove(key);
		} else {
			moduleConfiguration.put(key, value);
		}
	}

	public List<SubEntity> getSubEntities() {
		// The stored list itself is returned, so a caller adding to it changes this module.
		return subEntities;
	}

	public void setSubEntities(List<SubEntity> subEntities) {
		this.subEntities = subEntities == null ? new ArrayList<>() : subEntities;
	}
}
