/*
 * Holds entity metadata and builds it lazily. getByName and getByPath first resolve a name or API
 * path from the entities.json resource, which is read once under a lock. If that fails, they look
 * for a custom module definition row. Built entities go into a static concurrent map keyed by name
 * and are never removed, so later lookups return the same instance. Custom modules reuse the
 * custom_module_instance entry, with their own name, path and fixed ENTITY_ID. Handlers and
 * transformers are created by reflection on first request and kept per entity.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Metadata of one API entity: names, path, fields, history tables. Entities with the same name are equal.
public class Entity {

	/**
	 * Identity of the entity: equals and hashCode use only this value.
	 */
	private final String name;
	private String pluralName;
	/**
	 * API path segment that getByPath matches. build defaults it to the plural name, and the
	 * plural defaults to the name plus "s".
	 */
	private String path;
	private String cacheKey;
	private String historyTable;
	private String historyDiffTable;
	private String historyFKCol;
	private boolean dynamicEntity;
	/**
	 * build sets this from whether history_table is present.
	 */
	private boolean historyNeeded;
	/**
	 * build leaves this false, and customModuleEntity sets it to true.
	 */
	private boolean subEntityHistoryNeeded;
	/**
	 * Keyed by field name in insertion order, so getFields, getAllTables and getIdentifierField
	 * follow metadata order. A later field with the same name replaces the earlier one but keeps
	 * its position.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();
	private String tableName;
	// Tables joined 1:1 to the main table: table -> its column holding the record id.
	private final Map<String, String> joinTables = new LinkedHashMap<>();
	// Join tables a record need not have a row in (left-joined when listing).
	private final java.util.Set<String> optionalJoinTables = new java.util.HashSet<>();
	// Main-table column values every record of the entity has (custom module id of instances).
	private final Map<String, Object> fixedValues = new LinkedHashMap<>();
	// Write operation (add, update, delete) -> the roles one of which it needs; reads need none.
	private final Map<String, JSONArray> roles = new LinkedHashMap<>();
	// Parent entity name -> reference path from a record to its parent record ("field" or "field.field").
	private final Map<String, String> parents = new LinkedHashMap<>();
	private String handlerClass;
	private String transformerClass;
	private DefaultEntityHandler handler;
	private EntityTransformer transformer;

	/**
	 * Volatile, so the double-checked load in metadata() publishes the fully built map to other
	 * threads.
	 */
	private static volatile Map<String, JSONObject> metadata;
	/**
	 * Resolved entities by name, shared across threads. Nothing here removes an entry.
	 */
	private static final Map<String, Entity> ENTITIES = new ConcurrentHashMap<>();

	public Entity(String name) {
		this.name = name;
	}

	// Entity of the metadata file, else the custom module of that API name (null when neither exists).
	public static Entity getByName(String name) {
		if (name == null) {
			return null;
		}
		Entity entity = ENTITIES.get(name);
		if (entity != null) {
			return entity;
		}
		JSONObject def = metadata().get(name);
		// An entry flagged as template yields null here and is never cached, so every lookup
		// checks it again.
		if (def != null && !def.optBoolean("template")) {
			entity = build(name, def);
		} else if (def == null) {
			// Only names missing from the file fall back to a custom module lookup by API_NAME.
			// Null results are not cached, so each miss queries the table again.
			entity = customModuleEntity(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), name, QueryConstants.EQUAL));
		}
		if (entity != null) {
			ENTITIES.put(name, entity);
		}
		return entity;
	}

	// Entity whose API path is the given one (e.g. "sites"), null when none.
	public static Entity getByPath(String path) {
		// path must not be null, because equals is called on it. Only file entries with an
		// explicit "path" key can match, and the first one in file order wins.
		for (Map.Entry<String, JSONObject> e : metadata().entrySet()) {
			if (path.equals(e.getValue().optString("path", null))) {
				return getByName(e.getKey());
			}
		}
		// Found custom modules are cached under their API name, so a later getByName call hits the
		// cache.
		Entity entity = customModuleEntity(new Criteria(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"), path, QueryConstants.EQUAL));
		if (entity != null) {
			ENTITIES.put(entity.getName(), entity);
		}
		return entity;
	}

	private static Map<String, JSONObject> metadata() {
		if (metadata == null) {
			synchronized (Entity.class) {
				if (metadata == null) {
					// getResourceAsStream returns null when the resource is missing. readAllBytes
					// then throws NullPointerException, and the catch turns it into
					// IllegalStateException.
					try (InputStream in = Entity.class.getResourceAsStream("/entities.json")) {
						// Each top-level key is an entity name, and its value must be an object,
						// or getJSONObject throws.
						JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						Map<String, JSONObject> map = new LinkedHashMap<>();
						for (String key : all.keySet()) {
							map.put(key, all.getJSONObject(key));
						}
						// The map is assigned only once it is complete, so other threads never see
						// a partial map.
						metadata = map;
					} catch (Exception e) {
						throw new IllegalStateException("Cannot read the entity metadata file entities.json", e);
					}
				}
			}
		}
		return metadata;
	}

	/**
	 * "table" and "fields" are required, and getString or getJSONArray throws JSONException
	 * without them. Other keys fall back to defaults or to null.
	 */
	private static Entity build(String name, JSONObject def) {
		Entity entity = new Entity(name);
		entity.pluralName = def.optString("plural", name + "s");
		entity.path = def.optString("path", entity.pluralName);
		entity.tableName = def.getString("table");
		entity.handlerClass = def.optString("handler", null);
		entity.transformerClass = def.optString("transformer", null);
		entity.historyTable = def.optString("history_table", null);
		entity.historyDiffTable = def.optString("history_diff_table", null);
		entity.historyFKCol = def.optString("history_fk_column", null);
		entity.historyNeeded = entity.historyTable != null;
		entity.cacheKey = def.optString("cache_key", null);
		JSONObject roles = def.optJSONObject("roles");
		// Each roles value must be an array and each parents value a string. Otherwise
		// getJSONArray or getString throws.
		for (String op : roles == null ? Set.<String>of() : roles.keySet()) {
			entity.roles.put(op, roles.getJSONArray(op));
		}
		JSONObject parents = def.optJSONObject("parents");
		for (String parent : parents == null ? Set.<String>of() : parents.keySet()) {
			entity.parents.put(parent, parents.getString(parent));
		}
		JSONObject joins = def.optJSONObject("join_tables");
		if (joins != null) {
			for (String table : joins.keySet()) {
				entity.joinTables.put(table, joins.getString(table));
			}
		}
		JSONArray optional = def.optJSONArray("optional_join_tables");
		for (int i = 0; optional != null && i < optional.length(); i++) {
			entity.optionalJoinTables.add(optional.getString(i));
		}
		JSONArray fieldDefs = def.getJSONArray("fields");
		for (int i = 0; i < fieldDefs.length(); i++) {
			JSONObject f = fieldDefs.getJSONObject(i);
			Field field = new Field(f.getString("name"));
			// Example: with entity table "Site", a field without its own "table" is stored in
			// "Site".
			field.setTableName(f.optString("table", entity.tableName));
			field.setColumnName(f.optString("column", null));
			JSONArray subFields = f.optJSONArray("sub_fields");
			if (subFields != null) {
				List<String> names = new ArrayList<>();
				for (int j = 0; j < subFields.length(); j++) {
					names.add(subFields.getString(j));
				}
				field.setSubFieldNames(names);
			}
			field.setType(f.optString("type", "string"));
			field.setIdentifier(f.optBoolean("identifier"));
			field.setMandatory(f.optBoolean("mandatory"));
			field.setRefEntityName(f.optString("reference", null));
			field.setDefaultValue(f.optString("default", null));
			// Only the types "datetime" and "date" get a FieldType. Every other type leaves
			// fieldType null.
			if ("datetime".equals(field.getType())) {
				field.setFieldType(FieldType.DATETIME);
			} else if ("date".equals(field.getType())) {
				field.setFieldType(FieldType.DATE);
			}
			entity.addField(field);
		}
		return entity;
	}

	// A custom module (EntityDefinition row) as an entity over CustomModuleInstance rows of that module.
	private static Entity customModuleEntity(Criteria criteria) {
		try {
			DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", criteria);
			if (dobj.isEmpty()) {
				return null;
			}
			Row row = dobj.getFirstRow("EntityDefinition");
			// The shared custom_module_instance entry supplies the table and the fields. If that
			// entry is missing, build receives null and throws, and the catch below rewraps the
			// error.
			Entity entity = build(row.getString("API_NAME"), metadata().get("custom_module_instance"));
			String plural = row.getString("API_PLURAL_NAME");
			// path is always set to the plural, replacing any path taken from the shared entry.
			entity.pluralName = plural != null ? plural : entity.name + "s";
			entity.path = entity.pluralName;
			entity.dynamicEntity = true;
			// A custom module's history also records its sub-forms' and sub-entities' operations.
			entity.subEntityHistoryNeeded = true;
			// Ties every record of this entity to its module through the ENTITY_ID column value.
			entity.fixedValues.put("ENTITY_ID", row.getLong("ENTITY_ID"));
			return entity;
		} catch (Exception e) {
			// Any failure, database errors included, reaches callers as an unchecked
			// IllegalStateException.
			throw new IllegalStateException("Cannot read the custom module definition: " + e.getMessage(), e);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, String> getJoinTables() {
		return joinTables;
	}

	public boolean isOptionalJoinTable(String table) {
		return optionalJoinTables.contains(table);
	}

	public Map<String, Object> getFixedValues() {
		return fixedValues;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return pluralName;
	}

	public void setPluralName(String pluralName) {
		this.pluralName = pluralName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	// LRU cache name of the entity's beans, null when the entity is not cached.
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	// Roles of the operation (the user needs one of them), null when it needs none.
	public JSONArray getDefinedRoles(EntityOperation operation) {
		// Example: UPDATE reads the "update" entry of the metadata roles. GET gets null unless the
		// file defines "get".
		return roles.get(operation.name().toLowerCase());
	}

	// Reference path to the parent record: the "parents" entry, else the field referring to the parent entity, else
	// the "parent" field of a custom-module sub-record; null when the entity has none.
	public String getParentReference(Entity parent) {
		String path = parents.get(parent.getName());
		// Once path is non-null it no longer changes, so an explicit parents entry wins over
		// fields, and among fields the first one referring to the parent wins.
		for (Field field : fields.values()) {
			path = path == null && parent.getName().equals(field.getRefEntityName()) ? field.getName() : path;
		}
		// Example: with no parents entry and no referring field, a custom-module parent and a
		// "parent" field on this entity give "parent".
		return path == null && parent.isDynamicEntity() && fields.containsKey("parent") ? "parent" : path;
	}

	public String getHistoryTable() {
		return historyTable;
	}

	public void setHistoryTable(String historyTable) {
		this.historyTable = historyTable;
	}

	public String getHistoryDiffTable() {
		return historyDiffTable;
	}

	public void setHistoryDiffTable(String historyDiffTable) {
		this.historyDiffTable = historyDiffTable;
	}

	public String getHistoryFKCol() {
		return historyFKCol;
	}

	public void setHistoryFKCol(String historyFKCol) {
		this.historyFKCol = historyFKCol;
	}

	public boolean isDynamicEntity() {
		return dynamicEntity;
	}

	public void setDynamicEntity(boolean dynamicEntity) {
		this.dynamicEntity = dynamicEntity;
	}

	public boolean isHistoryNeeded() {
		return historyNeeded;
	}

	public void setHistoryNeeded(boolean historyNeeded) {
		this.historyNeeded = historyNeeded;
	}

	public boolean isSubEntityHistoryNeeded() {
		return subEntityHistoryNeeded;
	}

	public void setSubEntityHistoryNeeded(boolean subEntityHistoryNeeded) {
		this.subEntityHistoryNeeded = subEntityHistoryNeeded;
	}

	// Adds the field (replacing one of the same name) and makes this entity its owner.
	public void addField(Field field) {
		field.setEntity(this);
		fields.put(field.getName(), field);
	}

	// Null when the entity has no field of that name.
	public Field getFieldByName(String fieldName) {
		return fields.get(fieldName);
	}

	public List<Field> getFields() {
		// Returns a copy, so callers can change the list without changing the entity.
		return new ArrayList<>(fields.values());
	}

	// The field marked as identifier, null when none is.
	public Field getIdentifierField() {
		// If several fields are marked as identifier, the first in field order wins.
		for (Field field : fields.values()) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return null;
	}

	// Tables storing the entity's fields, in field order.
	public List<String> getAllTables() {
		// Fields without a table are skipped, and a repeated table keeps its first position.
		// Example: fields in A, B, A give [A, B].
		Set<String> tables = new LinkedHashSet<>();
		for (Field field : fields.values()) {
			if (field.getTableName() != null) {
				tables.add(field.getTableName());
			}
		}
		return new ArrayList<>(tables);
	}

	// The handler class named in the metadata (DefaultEntityHandler when none), made once through its (Entity) constructor.
	public synchronized DefaultEntityHandler getHandlerInstance() {
		if (handler == null) {
			// A configured class that is not a DefaultEntityHandler fails this cast with
			// ClassCastException, which is outside the catch in instantiate.
			handler = (DefaultEntityHandler) instantiate(handlerClass, DefaultEntityHandler.class);
		}
		return handler;
	}

	// The transformer class named in the metadata (EntityTransformer when none).
	public synchronized EntityTransformer getTransformerInstance() {
		if (transformer == null) {
			transformer = (EntityTransformer) instantiate(transformerClass, EntityTransformer.class);
		}
		return transformer;
	}

	private Object instantiate(String className, Class<?> defaultClass) {
		try {
			Class<?> cls = className == null ? defaultClass : Class.forName(className);
			// The class needs a public constructor that takes an Entity, because getConstructor
			// finds only public ones. Any reflective failure becomes IllegalStateException with
			// its cause kept.
			return cls.getConstructor(Entity.class).newInstance(this);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + className + " for entity " + name, e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Entity)) {
			return false;
		}
		String otherName = ((Entity) other).name;
		// Entities built separately for the same name, for example one through getByPath and one
		// through getByName, compare equal.
		return name == null ? otherName == null : name.equals(otherName);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
