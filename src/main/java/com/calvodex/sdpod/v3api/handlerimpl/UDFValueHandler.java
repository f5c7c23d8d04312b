/*
 * Collects user-defined field metadata and deletes stored UDF values. Field definitions are read
 * from UDF_Fields by entity name and rebuilt on each call as DynamicField objects tied to a holder
 * field. The lookup by name and the refer-entity filter both go through that one query.
 * getUDFHolder supplies the holder, and makes one up when the entity declares none. All members
 * are static, and the private constructor prevents instances.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Storage of user-defined field (UDF) values: the UDF fields inside a UDF holder field, and the
 * removal of a record's UDF values.
 */
public class UDFValueHandler {

	private UDFValueHandler() {
	}

	/**
	 * UDF fields inside the UDF holder field, by API name.
	 */
	public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		// Defined in UDF_Fields per entity; MultiSelect / CheckBox fields hold a collection of values.
		Map<String, Field> fields = new LinkedHashMap<>();
		// Rows are matched on the holder's entity name, so any holder of the same entity gives the
		// same fields. The LinkedHashMap keeps row order, and a later row with the same NAME
		// replaces an earlier one.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("UDF_Fields",
				new Criteria(Column.getColumn("UDF_Fields", "ENTITY"), udfHolder.getEntity().getName(), QueryConstants.EQUAL)).getRows("UDF_Fields");
		while (rows.hasNext()) {
			Row row = rows.next();
			DynamicField field = new DynamicField(row.getString("NAME"));
			field.setId(row.getLong("FIELD_ID"));
			field.setEntity(udfHolder.getEntity());
			field.setUdfHolder(udfHolder);
			field.setTableName(row.getString("TABLENAME"));
			field.setColumnName(row.getString("COLUMNNAME"));
			field.setDisplayType(row.getString("DISPLAYTYPE"));
			// Display types are compared ignoring case, so "checkbox" also marks a collection.
			// Every other display type holds a single value.
			field.setCollection("MultiSelect".equalsIgnoreCase(field.getDisplayType()) || "CheckBox".equalsIgnoreCase(field.getDisplayType()));
			field.setRefEntityName(row.getString("REF_ENTITY"));
			// Only a non-null CATEGORY adds additional info, shaped as {"category":{"name":...}}.
			if (row.get("CATEGORY") != null) {
				field.setAdditionalInfo(new JSONObject().put("category", new JSONObject().put("name", row.get("CATEGORY"))));
			}
			fields.put(field.getName(), field);
		}
		return fields;
	}

	/**
	 * The UDF field of that name inside the holder; null when there is none.
	 */
	public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
		// Each call reruns the whole UDF_Fields query and builds every field in order to return
		// one.
		return getDynamicFields(udfHolder).get(fieldName);
	}

	/**
	 * UDF fields of the entity that refer to another entity.
	 */
	public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
		List<Field> fields = new java.util.ArrayList<>();
		// This goes through getUDFHolder, so an entity without a declared holder still has its
		// UDF_Fields rows checked.
		for (Field field : getDynamicFields(getUDFHolder(entity)).values()) {
			if (field.getRefEntityName() != null) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * The entity's UDF holder field; for an entity without one (custom modules), a holder named
	 * "udf_fields" over the UDF fields defined for the entity.
	 */
	public static Field getUDFHolder(Entity entity) {
		for (Field field : entity.getFields()) {
			if (field.isUDFFieldHolder()) {
				return field;
			}
		}
		// The made-up holder is a new, unsaved Field on every call. Only its name, entity, "udf"
		// type and holder flag are set.
		Field holder = new Field("udf_fields");
		holder.setEntity(entity);
		holder.setType("udf");
		holder.setUDFFieldHolder(true);
		return holder;
	}

	/**
	 * Deletes the UDF values stored for the record.
	 */
	public static void deleteUDFData(Entity entity, Long id) throws Exception {
		// UDF values live in the tables of the entity's UDF holder fields, joined to the record by its id.
		for (Field field : entity.getFields()) {
			// Non-holder fields are skipped, and so is a holder whose table has no entry in the
			// entity's join tables. The join column found here is the record's id column in the
			// value table.
			String idColumn = field.isUDFFieldHolder() ? entity.getJoinTables().get(field.getTableName()) : null;
			if (idColumn != null) {
				// Removes every row of the holder's table whose join column equals the id. Each
				// holder table is cleared in turn.
				DataAccessUtil.getInstance().delete(
						new Criteria(Column.getColumn(field.getTableName(), idColumn), id, QueryConstants.EQUAL));
			}
		}
	}
}
