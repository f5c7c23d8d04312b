/*
 * Base output hook for an entity's records: DefaultEntityHandler.readBeans calls initListRendering
 * once per list page, putRefObjectForListView for each reference value and transformEntityJSON for
 * each bean, so a subclass reshapes output by overriding these. The base only builds reference
 * objects; the other hooks do nothing.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

/**
 * Output transformer of an entity: the get/list flow hands every record bean to it before the
 * bean is written. The base transformer leaves records as the handler built them.
 */
public class EntityTransformer {

	/**
	 * Entity whose records this transformer shapes; set once in the constructor.
	 */
	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Called once per list page after the fetch, before the per-record calls; resultObj maps
	 * record id to row values in display order. Nothing to prepare in the base.
	 */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
	}

	/**
	 * Per-record output shaping; the base keeps the record unchanged.
	 */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	/**
	 * Puts the value of a reference field (value of fieldInRefEntity of refEntity) into a list row.
	 */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		String key = currentField.getName();
		// A null identifier value makes the whole reference field null rather than an object.
		if (fieldInRefEntity.isIdentifier() && value == null) {
			entityJSON.put(currentField, null);
			return;
		}
		// Once the field is null, later calls for the same field leave it null instead of building
		// an object such as {"name": null}.
		if (entityJSON.has(key) && entityJSON.isNull(key)) {
			return;
		}
		// Reuses the object an earlier call built, so the id call and then the name call give one
		// object: value 7, then name "Main", yields {"id": 7, "name": "Main"}.
		EntityBeanObject ref = entityJSON.has(key) ? entityJSON.getEntityBeanObject(key) : new EntityBeanObject();
		ref.put(fieldInRefEntity, value);
		entityJSON.put(currentField, ref);
	}
}
