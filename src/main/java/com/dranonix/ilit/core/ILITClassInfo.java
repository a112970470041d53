/*
 * Holds the details of one class as strings: the display fields are public and the rest sit behind
 * getters and setters. All start as "", so an unfilled field reads as an empty string rather than
 * null. Numbers such as the revision and the cache days are kept as text and parsed by whoever
 * reads them.
 */
package com.dranonix.ilit.core;

import java.io.Serializable;

/**
 * One class of the student, from ClassInfo of the login reply or from GetClassList. Stored
 * serialized in USER_PREFERENCES, so the serialVersionUID stays fixed.
 */
public class ILITClassInfo implements Serializable {

	/**
	 * Java serialization compares this value when reading; a changed value makes the objects
	 * already stored unreadable, with an InvalidClassException.
	 */
	private static final long serialVersionUID = 4113372930442108131L;

	/**
	 * The login test expects "N/A" here when the reply's SectionName is missing or empty.
	 */
	public String sectionName = "";
	public String classDisplayCode = "";
	public String displayOrder = "";
	public String hideClassForDisplay = "";
	// "H" marks a row of the class list that can't be picked.
	public String visiblity = "";

	private String classID = "";
	private String productGradeID = "";
	private String className = "";
	/**
	 * Stays "" when the reply carries no local server address, as the login test checks.
	 */
	private String localServerAddress = "";
	private String deploymentOptionNumber = "";
	private String productCode = "";
	private String cachedurationindays = "";
	private String classrevisionnumber = "";
	private String targetGradeCode = "";
	private String classStartDate = "";

	public String getClassID() {
		return classID;
	}
	public void setClassID(String classID) {
		this.classID = classID;
	}
	public String getProductGradeID() {
		return productGradeID;
	}
	public void setProductGradeID(String productGradeID) {
		this.productGradeID = productGradeID;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getLocalServerAddress() {
		return localServerAddress;
	}
	public void setLocalServerAddress(String localServerAddress) {
		this.localServerAddress = localServerAddress;
	}
	public String getDeploymentOptionNumber() {
		return deploymentOptionNumber;
	}
	public void setDeploymentOptionNumber(String deploymentOptionNumber) {
		this.deploymentOptionNumber = deploymentOptionNumber;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getCachedurationindays() {
		return cachedurationindays;
	}
	public void setCachedurationindays(String cachedurationindays) {
		this.cachedurationindays = cachedurationindays;
	}
	public String getClassrevisionnumber() {
		return classrevisionnumber;
	}
	public void setClassrevisionnumber(String classrevisionnumber) {
		this.classrevisionnumber = classrevisionnumber;
	}
	public String getTargetGradeCode() {
		return targetGradeCode;
	}
	public void setTargetGradeCode(String targetGradeCode) {
		this.targetGradeCode = targetGradeCode;
	}
	public String getClassStartDate() {
		return classStartDate;
	}
	public void setClassStartDate(String classStartDate) {
		this.classStartDate = classStartDate;
	}
}
