package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;

// Placeholders in default field values.
public class PlaceHolderUtil {

	private PlaceHolderUtil() {
	}

	public static Object autoFill(String placeHolder, Field field, EntityOperation operation) throws Exception {
		throw new UnsupportedOperationException("PlaceHolderUtil.autoFill");
	}

	public static boolean hasValueForOperation(String placeHolder, EntityOperation operation) {
		throw new UnsupportedOperationException("PlaceHolderUtil.hasValueForOperation");
	}
}
