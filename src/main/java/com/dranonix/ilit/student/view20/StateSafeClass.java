/*
 * Saves the signed-in session to preferences and the local database, restores it later, and picks
 * the content server from the restored data. Subclass activities share the state through the
 * static application reference set in onCreate, so onCreate must run before any other method here.
 * setStaticConstants writes the login JSON, grade JSON, deployment option, district, product code
 * and product-grade list. restoreStaticConstants reads them back, rebuilds the person and grade
 * objects and derives content folder paths from the selected class. It then calls
 * checkContentCacheAvailability, which sets the content base URL and deployment option.
 */
package com.dranonix.ilit.student.view20;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dranonix.ilit.core.GradeInfoDetails;
import com.dranonix.ilit.core.ILITPerson;
import com.dranonix.ilit.core.TokenClass;
import com.dranonix.ilit.sqllite.DBHelper;
import com.dranonix.ilit.utility.CommonResponseCode;
import com.dranonix.ilit.utility.ILITUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StateSafeClass extends FragmentActivity implements CommonResponseCode {

	/**
	 * Static, so every activity deriving from this class sees the same application object once any
	 * of them has been created.
	 */
	public static ILITStudentApplication myApp;
	public String currentDeploymentOption,password,userName;
	public JSONArray productGrades;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myApp = (ILITStudentApplication) getApplication();	
	}
	 
	
	public void setStaticConstants(){
		ILITUtility.SavePrference(getApplication(), "LOGIN",myApp.appConstants.lmgperson.mainJson);
		ILITUtility.SavePrference(getApplication(), "GRADE",myApp.appConstants.gradeinfo.mainjson);
		ILITUtility.SavePrference(getApplication(), "DEPLOYMENTOPTION",currentDeploymentOption);
		ILITUtility.SavePrference(getApplication(), "DISTRICT_ID",myApp.appConstants.districtID);
		ILITUtility.SavePrference(getApplication(), "DISTRICT_SUFFIX",myApp.appConstants.districtSuffix);
		ILITUtility.SavePrference(getApplication(), "PRODUCT_CODE",myApp.appConstants.PRODUCT_CODE);
		ILITUtility.SavePrference(getApplication(), "BOTTOM_BAR_VISIBILITY","true");
		try{
		// When productGrades is null the resulting exception is swallowed, so the stored
		// PRODUCTGRADE value is left unchanged.
		ILITUtility.SavePrference(getApplication(), "PRODUCTGRADE",productGrades.toString());
		}catch(Exception e){}

		try {
			DBHelper.getInstance(myApp, getApplicationContext()).insertOrUpdateUserPref(
					"SELECTED_CLASS", myApp.appConstants.selectedClass);

			// The class is read back from the database after the write, so the in-memory selection
			// becomes the stored copy.
			myApp.appConstants.selectedClass = DBHelper.getInstance(myApp,getApplicationContext()).getUserPrefForKeyID("SELECTED_CLASS");

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}


	public void restoreStaticConstants() {
		// The token comes from the database, while the person data comes from preferences.
		myApp.token = TokenClass.GetDbVale(myApp);
		String str = ILITUtility.ReadPrference((ILITStudentApplication) getApplication(), "LOGIN");
		myApp.appConstants.lmgperson = new ILITPerson();
		ILITUtility.log("LOGIN", str);
		myApp.appConstants.lmgperson.parseME(str);
		try {
			myApp.appConstants.selectedClass = DBHelper.getInstance(myApp, getApplicationContext()).getUserPrefForKeyID("SELECTED_CLASS");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Paths depend on the selected class read just above; a product code P gives
		// content/P/curriculum, content/P/library and content/P/library/media/.
		myApp.appConstants.productAssignmentFolderPath = "content/"+myApp.appConstants.selectedClass.getProductCode()+"/curriculum";
		myApp.appConstants.productLibraryFolderPath = "content/"+myApp.appConstants.selectedClass.getProductCode()+"/library";
		myApp.appConstants.ContentLibDirMedia = myApp.appConstants.productLibraryFolderPath + "/media/";
		
		myApp.appConstants.gradeinfo = new GradeInfoDetails();
		try {
			str = ILITUtility.ReadPrference((ILITStudentApplication)getApplication(), "GRADE");
			ILITUtility.log("GRADE", str);
			// If the stored grade text is not valid JSON, the catch below skips the product
			// grades, deployment option, user name and content server choice.
			myApp.appConstants.gradeinfo.parseJson(new JSONObject(str));

			try
			{
				str = ILITUtility.ReadPrference((ILITStudentApplication)getApplication(), "PRODUCTGRADE");
				Log.e("TAG","pgrade::"+str);
				// A failed parse keeps the earlier productGrades value, which may be null and then
				// leads to the default content server.
				productGrades = new JSONArray(str);
			}catch(Exception e){}
			currentDeploymentOption = ILITUtility.ReadPrference((ILITStudentApplication)getApplication(), "DEPLOYMENTOPTION");
			userName = ILITUtility.ReadPrference((ILITStudentApplication)getApplication(), "USERNAME");
			checkContentCacheAvailability();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The storage location is set whatever happened with the JSON above.
		String location = Environment.getExternalStorageDirectory().getAbsolutePath();
		location = location + "/Android/data/" + this.getPackageName()+"/iLit_Student";
		myApp.appConstants.location = location;
	}


	/**
	 * The local server is used only when the AWS flag is set and the product-grade list contains
	 * the grade's product grade ID; every other case uses the grade's ContentBaseURL with
	 * deployment option "A".
	 */
	public void checkContentCacheAvailability() {
		
		ILITUtility.log("", "checkContentCacheAvailability");
		
		if(myApp.appConstants.isAws()) {
			if(productGrades!=null) {
				// The match runs on the array's JSON text as a whole, not element by element.
				if(productGrades.toString().contains(myApp.appConstants.gradeinfo.ProductGradeID)) {
					myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.lmgperson.getLocalServerIPAddress(myApp);
					currentDeploymentOption = myApp.appConstants.lmgperson.getDeploymentOptionNumber();
					ILITUtility.log("", " CONTENT_BASE_URL"+myApp.appConstants.CONTENT_BASE_URL);
				} else {
					myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
					currentDeploymentOption = "A";
				}
			} else {
				myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
				currentDeploymentOption = "A";
			}
		} else {
			myApp.appConstants.CONTENT_BASE_URL = myApp.appConstants.gradeinfo.ContentBaseURL;
			currentDeploymentOption = "A";
		}
	}

}
