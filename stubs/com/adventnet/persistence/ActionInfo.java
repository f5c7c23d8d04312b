// Stand-in for the platform's persistence API: one recorded row operation of a DataObject.
package com.adventnet.persistence;

public class ActionInfo {

	private final Row row;

	public ActionInfo(Row row) {
		this.row = row;
	}

	/** The affected row; its getOperationIndex() says 1 insert, 2 update, 3 delete. */
	public Row getValue() {
		return row;
	}

	@Override
	public String toString() {
		return "ActionInfo(" + row.getOperationIndex() + ", " + row + ")";
	}
}
