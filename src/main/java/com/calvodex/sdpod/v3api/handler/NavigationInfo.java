/*
 * Immutable holder of a request's parent navigation, which the handlers read to tie child records
 * to the parent, to default the child's parent reference, to check the parent's authorization and
 * to write the parent's history.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Parent navigation of a request on a child path (/parent/{id}/child): the parent entity and the
 * parent's field that refers to the child entity. Both null at top level.
 */
public class NavigationInfo {

	private final Entity parentEntity;

	private final Field refField;

	public NavigationInfo(Entity parentEntity, Field refField) {
		this.parentEntity = parentEntity;
		this.refField = refField;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Field getRefField() {
		return refField;
	}
}
