package com.dranonix.ilit.core;

/**
 * The string value, not the constant name, is what is compared or sent as the project item type.
 */
public enum ProjectItemTypes {
	IAMGE("Image"), VIDEO("Video"), QUESTION("Question");
	// Having value as project item type constant
	private String contentType;

	ProjectItemTypes(String type) {
		this.contentType = type;
	}

	// Convenience method to get the project item type string value
	public String getProjectItemType() {
		return contentType;
	}
}
