// Stand-in for the platform security filter's parameter rule: one request parameter and the JSON template it must fit.
package com.adventnet.iam.security;

public class ParameterRule {

	private final String name;
	private final String type;
	private String jsonTemplate;

	public ParameterRule(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getJSONTemplate() {
		return jsonTemplate;
	}

	public void setJSONTemplate(String templateName) {
		this.jsonTemplate = templateName;
	}
}
