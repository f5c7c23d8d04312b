package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.List;
import java.util.Map;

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
		throw new UnsupportedOperationException("UDFValueHandler.getDynamicFields");
	}

	/**
	 * The UDF field of that name inside the holder; null when there is none.
	 */
	public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
		return getDynamicFields(udfHolder).get(fieldName);
	}

	/**
	 * UDF fields of the entity that refer to another entity.
	 */
	public static List<Field> getReferEntityUDFFields(Entity entity) throws Exception {
		throw new UnsupportedOperationException("UDFValueHandler.getReferEntityUDFFields");
	}

	/**
	 * Deletes the UDF values stored for the record.
	 */
	public static void deleteUDFData(Entity entity, Long id) throws Exception {
		throw new UnsupportedOperationException("UDFValueHandler.deleteUDFData");
	}
}
