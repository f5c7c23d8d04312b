/*
 * Reads custom module definitions from EntityDefinition rows into SDModuleDetail objects. The
 * lookups by API name and by plural name both go through find, which maps one row together with
 * its JSON configuration and its child rows. getEntityID and isCustomModuleRuleConfigEnabled build
 * on getModuleDetails, so each call queries the database again. getDefaultLayout instead reads the
 * LAYOUT JSON from the module entity's own table.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.entity.Entity;

// Helpers for custom modules (EntityDefinition rows).
public class CustomModuleUtil {

	private CustomModuleUtil() {
	}

	// The module of that API name, null when there is none.
	public static SDModuleDetail getModuleDetails(String moduleName) {
		// A null name returns null without a query.
		return moduleName == null ? null : find("API_NAME", moduleName);
	}

	public static SDModuleDetail getModuleDetailByApiPluralName(String apiPluralName) {
		return apiPluralName == null ? null : find("API_PLURAL_NAME", apiPluralName);
	}

	public static Entity getDynamicEntityByModule(SDModuleDetail module) {
		// module must not be null; the entity is looked up by the module's API name.
		return Entity.getByName(module.getName());
	}

	// Id of the built-in attachment entity, compared with the ids of a module's sub-entities (modules: cm_base 1, the others from 100000).
	private static final Long ATTACHMENT_ENTITY_ID = 2L;

	// ENTITY_ID of the module (or of the built-in attachment entity), null when there is none.
	public static Long getEntityID(String entityName) {
		SDModuleDetail module = getModuleDetails(entityName);
		// A module whose API name is "attachment" takes precedence, and the built-in id 2 is
		// returned only when no such row exists.
		return module != null ? module.getId() : "attachment".equals(entityName) ? ATTACHMENT_ENTITY_ID : null;
	}

	private static SDModuleDetail find(String column, String value) {
		try {
			// Only the first matching row is mapped, so duplicate names resolve to whichever row
			// comes first.
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", column), value, QueryConstants.EQUAL));
			if (!dobj.containsTable("EntityDefinition")) {
				return null;
			}
			Row row = dobj.getFirstRow("EntityDefinition");
			SDModuleDetail module = new SDModuleDetail();
			module.setId(row.getLong("ENTITY_ID"));
			module.setName(row.getString("API_NAME"));
			module.setDisplaySingularName(row.getString("DISPLAY_NAME") != null ? row.getString("DISPLAY_NAME") : row.getString("API_NAME"));
			module.setPrimaryField(row.getString("PRIMARY_FIELD") != null ? row.getString("PRIMARY_FIELD") : "title");
			module.setCreatedBy(row.getLong("CREATED_BY"));
			// A null flag counts as false, the same as an explicit false.
			module.setActive(Boolean.TRUE.equals(row.get("IS_ACTIVE")));
			module.setDraft(Boolean.TRUE.equals(row.get("IS_DRAFT")));
			// valueOf throws for a null or unknown ENTITY_TYPE, and the catch below turns that
			// into an IllegalStateException.
			module.setCustomEntityType(CustomModuleConstants.CustomEntityType.valueOf(row.getString("ENTITY_TYPE")));
			String allowedUsers = row.getString("ALLOWED_USERS");
			module.setModulePermission(allowedUsers == null ? null : new CustomPermission(allowedUsers));
			String config = row.getString("CONFIGURATION");
			if (config != null) {
				JSONObject settings = new JSONObject(config);
				for (String key : settings.keySet()) {
					// Every value is stored in its string form: {"import_enabled": true} gives
					// "true", which isCustomModuleRuleConfigEnabled then parses.
					module.setModuleConfiguration(key, String.valueOf(settings.get(key)));
				}
			}
			// Sub-entity and sub-form modules whose parent module is this one.
			DataObject children = DataAccessUtil.getInstance().get("EntityDefinition",
					new Criteria(Column.getColumn("EntityDefinition", "PARENT_ENTITY_ID"), module.getId(), QueryConstants.EQUAL));
			List<SubEntity> subEntities = new ArrayList<>();
			// The iterator may be null when there are no children, and the null check ends the
			// loop in that case.
			for (Iterator<Row> it = children.getRows("EntityDefinition"); it != null && it.hasNext();) {
				Row child = it.next();
				subEntities.add(new SubEntity(new JSONObject().put("id", child.getLong("ENTITY_ID")).put("name", child.getString("API_NAME"))));
			}
			module.setSubEntities(subEntities);
			return module;
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes one unchecked exception that names the
			// looked-up value.
			throw new IllegalStateException("Cannot read the custom module " + value + ": " + e.getMessage(), e);
		}
	}

	// The module's default layout (LAYOUT of its row in the module entity's table), null when it has none.
	public static JSONObject getDefaultLayout(Entity moduleEntity, Long entityId) throws Exception {
		// A null id returns null without a query.
		if (entityId == null) {
			return null;
		}
		String table = moduleEntity.getTableName();
		DataObject dobj = DataAccessUtil.getInstance().get(table,
				new Criteria(Column.getColumn(table, moduleEntity.getIdentifierField().getColumnName()), entityId, QueryConstants.EQUAL));
		String layout = dobj.containsTable(table) ? dobj.getFirstRow(table).getString("LAYOUT") : null;
		return layout == null ? null : new JSONObject(layout);
	}

	// Whether the module's configuration enables rules of the workflow type: key "<workflow type>_enabled" (like "import_enabled") is "true".
	public static boolean isCustomModuleRuleConfigEnabled(String moduleName, String workflowType) {
		SDModuleDetail module = getModuleDetails(moduleName);
		// workflowType is lowercased before the lookup, so "IMPORT" reads "import_enabled". A
		// missing key or any value other than a case-insensitive "true" gives false.
		return module != null && Boolean.parseBoolean(module.getModuleConfiguration(workflowType.toLowerCase() + "_enabled"));
	}
}
