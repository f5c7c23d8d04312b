// Stand-in for the platform's persistence API: the message published on "PersistenceTopic" after each write.
package com.adventnet.persistence;

public class OperationInfo {

	private final DataObject dataObject;

	public OperationInfo(DataObject dataObject) {
		this.dataObject = dataObject;
	}

	/** The written rows: their operations, and (for add/update) their tables. */
	public DataObject getDataObject() {
		return dataObject;
	}

	@Override
	public String toString() {
		return "OperationInfo(" + dataObject + ")";
	}
}
