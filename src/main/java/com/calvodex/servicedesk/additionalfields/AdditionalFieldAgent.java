package com.calvodex.servicedesk.additionalfields;

// Settings of one additional-field (UDF) category.
public class AdditionalFieldAgent {

	public int getMaxOptionsAllowedToSelect(String fieldTypeName) throws Exception {
		throw new UnsupportedOperationException("AdditionalFieldAgent.getMaxOptionsAllowedToSelect");
	}
}
