package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of lookup-style entities (departments, sites, ...) whose records are mostly offered
 * as partial data (allowed values of other entities' fields).
 */
public class PartialDataHandler extends DefaultEntityHandler {

	public PartialDataHandler(Entity entity) {
		super(entity);
	}
}
