/*
 * Extends the default handler so that the meta info of run-time module records also names the
 * module they belong to. The module id comes from the entity's fixed ENTITY_ID value and is
 * resolved as partial data of the custom_module entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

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

	// Metainfo names the module (its record of getModuleEntity) the records belong to.
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject meta = super.getMetaInfoFor(apiRequest);
		// When the entity has no fixed ENTITY_ID, the meta info is returned unchanged. Otherwise
		// the value must be a Long, as the cast requires.
		Object moduleId = entity.getFixedValues().get("ENTITY_ID");
		return moduleId == null ? meta : meta.put("module", SDPAPIUtil.getRefEntityPartialData(getModuleEntity(), (Long) moduleId));
	}
}
