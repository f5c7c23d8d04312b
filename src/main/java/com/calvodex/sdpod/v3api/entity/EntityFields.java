/*
 * Static helpers over Entity. Two of them delegate to Entity's own lookups, and getMemoryFields
 * filters the entity's fields by type.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

// Field lookups over an entity's metadata.
public class EntityFields {

	private EntityFields() {
	}

	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFieldByName(name);
	}

	public static Field getIdentifierField(Entity entity) {
		return entity.getIdentifierField();
	}

	// Fields holding a size with a unit (type name "memory").
	public static List<Field> getMemoryFields(Entity entity) {
		List<Field> memoryFields = new ArrayList<>();
		// getFields returns a copy, so this scan works on a snapshot. The result follows field
		// order and is empty when no field matches.
		for (Field field : entity.getFields()) {
			if ("memory".equals(field.getType())) {
				memoryFields.add(field);
			}
		}
		return memoryFields;
	}
}
