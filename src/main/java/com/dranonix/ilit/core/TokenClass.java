/*
 * Holds an access token id and its expiry. Values are loaded either from stored preferences via
 * GetDbVale or from JSON via parseJson, and published to the application through setMe, which
 * copies another token's values and then installs this instance as myApp.token.
 */
package com.dranonix.ilit.core;

import com.dranonix.ilit.student.view20.ILITStudentApplication;
import com.dranonix.ilit.utility.ILITUtility;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as dto for the token
 */
public class TokenClass
{

	public String	TokenID		= "";
	public String	ExpiryDate	= "";

	private ILITStudentApplication	myApp;

	public TokenClass(ILITStudentApplication myapp)
	{

		myApp = myapp;
	}

	public static TokenClass GetDbVale(ILITStudentApplication myapp)
	{

		TokenClass tokenclass = new TokenClass(myapp);
		// The preference keys are the same strings as the field names.
		tokenclass.TokenID = ILITUtility.ReadPrference(myapp, "TokenID");
		tokenclass.ExpiryDate = ILITUtility.ReadPrference(myapp, "ExpiryDate");

		return tokenclass;
	}

	public void parseJson(JSONObject jobj)
	{

		// getFields returns public fields only, so the private myApp reference is never touched by
		// parsing.
		Field[] fields = this.getClass().getFields();

		for (Field fld : fields)
		{

			if (fld.getType().equals(String.class))
			{

				try
				{
					if (jobj.has(fld.getName()))
					{
						fld.set(this, jobj.getString(fld.getName()));
					}
				} catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void setMe(TokenClass tk)
	{

		if (tk != null)
		{

			ExpiryDate = tk.ExpiryDate;
			TokenID = tk.TokenID;
			// Installs this object rather than tk, so the application keeps this instance. A null
			// tk leaves everything unchanged.
			myApp.token = this;
		}
	}

}
