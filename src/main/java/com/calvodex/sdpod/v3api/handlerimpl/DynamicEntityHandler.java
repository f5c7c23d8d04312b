package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of entities built at run time (custom-module records).
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

	public DynamicEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The entity that defines the modules of the handled records.
	 */
	protected Entity getModuleEntity() {
		return Entity.getByName("custom_module");
	}
}
