package com.dranonix.ilit.core;

/**
 * getSurveyType returns the exact string used for each survey kind.
 */
public enum SurveyTypes
{

	LessonSurvey("LessonSurvey"), AdHocPoll("AdHocPoll");

	// Having value as survey type constant
	private String contentType;

	/* Constructor for survey type constants */
	private SurveyTypes(String type)
	{
		this.contentType = type;
	}

	// Convenience method to get the survey type string value
	public String getSurveyType()
	{
		return contentType;
	}
}
