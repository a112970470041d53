/*
 * Models the logged-in user built from a login response. parseME reads the response's Content
 * object and, by reflection, copies each key whose name equals a declared String, int or boolean
 * field into that field. It also turns the ClassInfo array into ILITClassInfo entries.
 * getLocalServerIPAddress and getDeploymentOptionNumber read the first class entry, so they need
 * at least one class to have been added. Role checks compare UserRole without regard to case.
 */
package com.dranonix.ilit.core;

import com.dranonix.ilit.student.view20.ILITStudentApplication;
import com.dranonix.ilit.utility.ILITUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILITPerson
{

	/**
	 * parseME fills these fields from the Content keys of the same exact, case-sensitive name, so
	 * renaming a field changes which key fills it.
	 */
	private String			UserID				= "";
	private String			UserRole			= "";
	private String			UserFullName		= "";
	
	private String			DistrictID			= "";
	/**
	 * These public ints are filled by parseME as well, because getDeclaredFields returns public
	 * and private fields alike.
	 */
	public int IsAutoCompleteGradeAssessment;
	public int IsAutoReadBook;
	private boolean			DebugWindowShow			= false;
	
	private String RumbaUserID ="";
	private String PSDistrictID = "";
	/**
	 * Holds the raw response string that parseME last received, stored before any parsing, so it
	 * is kept even when parsing fails.
	 */
	public String mainJson;

	private String AppZipUrl = "";
	
	private String DisableGAnLRSLogging = "";
	private String DisableContentLogging = "";

	private int AppZipRevisionNo;
	private int MaxCacheSizeInMB;
	public String ShowOfflineAlert;

	public ILITPerson()
	{
		
		
	}
	
	public boolean isDebugWindowShow() {
		return DebugWindowShow;
	}

	public void setDebugWindowShow(boolean debugWindowShow) {
		DebugWindowShow = debugWindowShow;
	}

	
	
	
	
	public String getAppZipUrl() {
		return AppZipUrl;
	}

	public void setAppZipUrl(String appZipUrl) {
		AppZipUrl = appZipUrl;
	}

	public String getUserID()
	{
		return UserID;
	}

	public void setUserID(String userID)
	{
		UserID = userID;
	}

	public String getUserRole()
	{
		return UserRole;
	}

	public void setUserRole(String userRole)
	{
		UserRole = userRole;
	}

	public String getUserFullName()
	{
		return UserFullName;
	}

	public void setUserFullName(String userFullName)
	{
		UserFullName = userFullName;
	}
	
	/**
	 * Starts empty. parseME appends to it rather than replacing it, so parsing twice on one
	 * instance yields duplicate entries.
	 */
	public ArrayList<ILITClassInfo> ClassInfo = new ArrayList<ILITClassInfo>();
	
	public ArrayList<ILITClassInfo> getClassInfo()
	{
		return ClassInfo;
	}

	public void setClassInfo(ArrayList<ILITClassInfo> classInfo)
	{
		ClassInfo = classInfo;
	}
	
	public void setDistrictID(String districtID)
	{
		DistrictID = districtID;
	}
	
	public String getDistrictID()
	{
		return DistrictID;
	}	
	
	/**
	 * Uses the first class's local server address when it is non-blank after trimming; for
	 * example, " " trims to length 0 and BASE_URL is returned instead. An empty ClassInfo list
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	public String getLocalServerIPAddress(ILITStudentApplication myApp){
		return ClassInfo.get(0).getLocalServerAddress().trim().length() > 0 	? ClassInfo.get(0).getLocalServerAddress() : myApp.appConstants.BASE_URL;
	}
	
	public void setMaxCacheSizeInMB(int maxCacheSizeInMB) {
		MaxCacheSizeInMB = maxCacheSizeInMB;
	}
	
	public int getMaxCacheSizeInMB() {
		return MaxCacheSizeInMB;
	}

	/**
	 * Returns this, so a call can be chained directly after new ILITPerson(). Fields with no
	 * matching key keep their current values.
	 */
	public ILITPerson parseME(String response){
		mainJson=response;
		ILITUtility.log("USER","parseLoginResponse "+response);
		try
		{
			JSONObject userInfo =  new JSONObject(response).getJSONObject("Content");
			// Fill declared fields by matching their names against the JSON keys
			Field[] fields = ILITPerson.class.getDeclaredFields();			
			for (Field fld : fields)
			{								
					// Needed because most fields are private; without it, fld.set throws
					// IllegalAccessException and the field is skipped.
					fld.setAccessible(true);

					// Each scalar branch first checks has(), so an absent key is silently skipped.
					// A value of the wrong type raises JSONException, which is printed, and the
					// field keeps its prior value.
					if(fld.getType().equals(String.class)){
						try {
							if ( userInfo.has(fld.getName()))
							{
									fld.set(this, userInfo.getString(fld.getName()));
							}

						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						}catch (IllegalAccessException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(fld.getType().equals(int.class)){
						try {
							if ( userInfo.has(fld.getName()))
							{
								fld.set(this, userInfo.getInt(fld.getName()));
							}
							
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						}catch (IllegalAccessException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if (fld.getType().equals(boolean.class)) {
						try {
							if (userInfo.has(fld.getName())) {
								fld.set(this, userInfo.getBoolean(fld.getName()));
							}
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						} catch (IllegalAccessException e1) {
							e1.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(fld.getType().equals(ArrayList.class)){
						// Unlike the scalar branches, there is no has() check here. A missing
						// ClassInfo key throws JSONException to the outer catch, which ends the
						// loop, so any fields not yet visited stay unset.
						JSONArray jarraClassInfo =  userInfo.getJSONArray(fld.getName());
						if(jarraClassInfo.length()>0){
							for(int i=0; i < jarraClassInfo.length(); i++){
								ILITClassInfo ci = new ILITClassInfo();
								// Each property sits in its own try, so a missing or mistyped key
								// leaves only that property unset while the rest of the entry is
								// still filled.
								try{ci.setClassID(((JSONObject) jarraClassInfo.get(i)).getString("ClassID")); }catch(Exception e){}
								try{ci.setProductGradeID(((JSONObject) jarraClassInfo.get(i)).getString("ProductGradeID"));}catch(Exception e){}
								try{ci.setClassName(((JSONObject) jarraClassInfo.get(i)).getString("ClassName"));}catch(Exception e){}
								try{ci.setLocalServerAddress(((JSONObject) jarraClassInfo.get(i)).getString("LocalServerAddress"));}catch(Exception e){}
								try{ci.setDeploymentOptionNumber(((JSONObject) jarraClassInfo.get(i)).getString("DeploymentOptionNumber"));}catch(Exception e){}
								try{ci.setProductCode(((JSONObject) jarraClassInfo.get(i)).getString("ProductCode"));}catch(Exception e){}
								try{ci.setCachedurationindays(((JSONObject) jarraClassInfo.get(i)).getString("CacheDurationInDays"));}catch(Exception e){}
								try{ci.setClassrevisionnumber(((JSONObject) jarraClassInfo.get(i)).getString("ClassRevisionNumber"));}catch(Exception e){}
								try{ci.setTargetGradeCode(((JSONObject) jarraClassInfo.get(i)).getString("TargetGradeCode"));}catch(Exception e){}
								try{ci.setClassStartDate(((JSONObject) jarraClassInfo.get(i)).getString("ClassStartDate"));}catch(Exception e){}


								// An empty or missing "SectionName" becomes "N/A".
								ci.sectionName = !((JSONObject) jarraClassInfo.get(i))
                                                        .optString("SectionName").equalsIgnoreCase("") ? ((JSONObject) jarraClassInfo.get(i))
                                                        .getString("SectionName") :"N/A";

								try {
									ci.classDisplayCode = ((JSONObject) jarraClassInfo.get(i))
									.getString("ClassDisplayCode");
								}catch(Exception e){}

								try {
									ci.displayOrder = ((JSONObject) jarraClassInfo.get(i))
                                    .getString("DisplayOrder");
								}catch(Exception e){}

								try {
									ci.hideClassForDisplay = ((JSONObject) jarraClassInfo.get(i))
									.getString("HideClassForDisplay");
								}catch(Exception e){}
								
								ClassInfo.add(ci);
							}
						}
					}
			}
		} catch (JSONException e)
		{
			// A malformed response or a missing Content object lands here. The method logs the
			// error and still returns this with whatever was filled before the failure.
			ILITUtility.log("parseLoginResponse", "parseLoginResponse" +e);
		}
		
		return this;
	}
	
	/**
	 * Accepts "I" or "Instructor" in any letter case; any other role string, including "", returns
	 * false.
	 */
	public boolean isInstructor(){
		return (UserRole.equalsIgnoreCase("I") || UserRole.equalsIgnoreCase("Instructor"));
	}
	
	public boolean hasClass(){
		// The null check matters because setClassInfo can store null.
		return (ClassInfo != null && ClassInfo.size()>0);
	}
	
	public boolean isStudnet(){
		return (UserRole.equalsIgnoreCase("S") || UserRole.equalsIgnoreCase("Student"));
	}
	public String getRumbaUserID() {
		return RumbaUserID;
	}

	public void setRumbaUserID(String rumbaUserID) {
		RumbaUserID = rumbaUserID;
	}


	public String getPSDistrictID() {
		return PSDistrictID;
	}

	public void setPSDistrictID(String pSDistrictID) {
		PSDistrictID = pSDistrictID;
	}

	public String getDeploymentOptionNumber() 
	{
		// Reads only the first class entry and throws when ClassInfo is empty.
		return ClassInfo.get(0).getDeploymentOptionNumber();
	}
	
	public String getDisableContentLogging() {
		return DisableContentLogging;
	}

	public void setDisableContentLogging(String disableContentLogging) {
		DisableContentLogging = disableContentLogging;
	}

	public String getDisableGAnLRSLogging() {
		return DisableGAnLRSLogging;
	}

	public void setDisableGAnLRSLogging(String disableGAnLRSLogging) {
		DisableGAnLRSLogging = disableGAnLRSLogging;
	}
	
	public int getAppZipRevisionNo() {
		return AppZipRevisionNo;
	}

	public void setAppZipRevisionNo(int appZipRevisionNo) {
		AppZipRevisionNo = appZipRevisionNo;
	}	

	public String getShowOfflineAlert() {
		return ShowOfflineAlert;
	}

	public void setShowOfflineAlert(String showOfflineAlert) {
		ShowOfflineAlert = showOfflineAlert;
	}

}
