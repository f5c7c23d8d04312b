/*
 * Delegates to Entity.getHandlerInstance, so every caller gets that entity's single cached
 * handler.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

// Finds the handler that serves an entity.
public class EntityLocator {

	private EntityLocator() {
	}

	public static DefaultEntityHandler getEntityHandler(Entity entity) {
		return entity.getHandlerInstance();
	}
}
