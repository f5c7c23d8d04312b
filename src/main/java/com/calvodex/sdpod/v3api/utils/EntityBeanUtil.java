package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Helpers on entity beans.
 */
public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/**
	 * Field name -> difference between the two beans, for every field whose value changed; empty
	 * when they are equal.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		throw new UnsupportedOperationException("EntityBeanUtil.getDiff");
	}

	/**
	 * A light bean of the record id of the entity, as written for a reference value.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		throw new UnsupportedOperationException("EntityBeanUtil.getTempObject");
	}
}
