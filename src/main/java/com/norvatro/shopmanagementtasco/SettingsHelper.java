/*
 * Reads per-location values from the database by setting name, holding a context and a preferences
 * handle for the "com.norvatro.shopkiosk_preferences" file.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.ResultSet;

public class SettingsHelper {
	Context context;
	
	SharedPreferences settings;
	SharedPreferences.Editor prefEditor;

	public SettingsHelper(Context context) {
		super();
		this.context = context;	
		settings = context.getSharedPreferences("com.norvatro.shopkiosk_preferences", Context.MODE_PRIVATE);
	}	

	/**
	 * Formats the setting name into the query string and returns the Value column of the first
	 * row. A null result, no rows or any exception returns an empty string.
	 */
	public String getLocationSetting(String setting) {
		String value = "";
		try 
		{
			SQLConnection sql = new SQLConnection(context);
			ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_location_setting), setting));
			if (results != null)
			{
				if (results.next())
					value = results.getString("Value");
			}
		} catch (Exception ex) {}
		return value;
	}
}
