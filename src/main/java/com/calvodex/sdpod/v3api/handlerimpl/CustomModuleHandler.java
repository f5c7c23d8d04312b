/*
 * Handler of custom module definitions that changes two things in the generic flow: writes are
 * licensed like the modules' records, and an added definition records its creator.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Definitions of custom modules (EntityDefinition rows); their records are served by
 * InstanceHandler.
 */
public class CustomModuleHandler extends DefaultEntityHandler {

	public CustomModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Reads are open; a write asks the licence question of the modules' records (InstanceHandler's
	 * gate, on the base module every custom module extends).
	 */
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// The check is delegated to the handler of the entity named cm_base, so definitions and
		// records follow the same rule.
		return apiRequest.operation == EntityOperation.GET
				|| Entity.getByName("cm_base").getHandlerInstance().isApiAllowedForCurrentLicense(apiRequest);
	}

	// The creator of a module is the user who adds it.
	@Override
	protected EntityBeanObject inputBean(APIRequest req) {
		EntityBeanObject bean = super.inputBean(req);
		// Only on add; an update keeps the stored creator, and any created_by sent in the input of
		// an add is overwritten.
		if (req.operation == EntityOperation.ADD) {
			bean.put("created_by", req.userId);
		}
		return bean;
	}
}
