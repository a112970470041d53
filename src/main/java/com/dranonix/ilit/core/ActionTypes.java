package com.dranonix.ilit.core;

/**
 * What a SetSurvey call reports the student did.
 */
public enum ActionTypes {
	/**
	 * The string given here is the value sent, not the constant's name.
	 */
	ATTEMPT("Attempt");

	private final String actionType;

	ActionTypes(String actionType) {
		this.actionType = actionType;
	}

	public String getActionType() {
		return actionType;
	}
}
