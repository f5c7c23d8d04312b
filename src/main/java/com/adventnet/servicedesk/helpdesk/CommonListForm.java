/*
 * Plain bean holding an id and a display name, both Strings, set and read through its accessors
 * with no checks.
 */
package com.adventnet.servicedesk.helpdesk;

// One id/name entry of a selection list shown by a JSP.
public class CommonListForm {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
