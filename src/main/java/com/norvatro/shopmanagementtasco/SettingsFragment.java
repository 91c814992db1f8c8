/*
 * Lets the user view and edit connection and shop settings kept in the "MySettings" preferences
 * file, and fill them from a scanned JSON code or from lists queried from the database.
 * onCreateView binds the fields and loads the stored values. onStop writes them back, and
 * SettingsSave also runs before each location lookup. Tapping the location field or a status field
 * starts a background task that fills a shared list field from a query, then shows a single-choice
 * dialog on the UI thread; the pick goes into the field and, for location, straight into
 * preferences. The scan button starts the scanner with request code 0, and onActivityResult parses
 * what it returns.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    EditText SettingsIPEditText;
	EditText SettingsPortEditText;
	EditText SettingsDatabaseEditText;
	EditText SettingsLocationEditText;
	EditText SettingsStatusMultiPointEditText;
	EditText SettingsStatusEstimateCompletedEditText;
	EditText SettingsLubeComputerEditText;
	EditText SettingsKeyTagComputerEditText;
	EditText SettingsReportProComputerEditText;
	CheckBox SettingsRepairProDemandCheckBox;
	CheckBox SettingsRepairShopkeyProCheckBox;
	CheckBox SettingsRepairAllDataCheckBox;
    Button QuickSettingsButton;
    /**
     * Filled by SetStatusTask on a pool thread and read by its onPostExecute and dialog callback
     * on the UI thread.
     */
    private ArrayList<String> StatusDescList;
    /**
     * Filled together by SetLocationTask in the same row order, so one dialog index selects
     * matching entries in both lists.
     */
    private ArrayList<String> LocationDescList;
    private ArrayList<Location> LocationList;
    
	/**
	 * setHasOptionsMenu(true) is what makes onCreateOptionsMenu get called. Only the location
	 * field and the two status fields get click listeners, because they open query-driven pickers
	 * instead of being typed into.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		getActivity().setTitle("Settings");
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(rootView, font);
		setHasOptionsMenu(true);

		SettingsIPEditText = (EditText) rootView.findViewById(R.id.SettingsIPEditText);
		SettingsPortEditText = (EditText) rootView.findViewById(R.id.SettingsPortEditText);
		SettingsDatabaseEditText = (EditText) rootView.findViewById(R.id.SettingsDatabaseEditText);
		SettingsLubeComputerEditText = (EditText) rootView.findViewById(R.id.SettingsLubeComputerEditText);
		SettingsKeyTagComputerEditText = (EditText) rootView.findViewById(R.id.SettingsKeyTagComputerEditText);
		SettingsReportProComputerEditText = (EditText) rootView.findViewById(R.id.SettingsReportProComputerEditText);
		SettingsRepairProDemandCheckBox = (CheckBox) rootView.findViewById(R.id.SettingsRepairProDemandCheckBox);
		SettingsRepairShopkeyProCheckBox = (CheckBox) rootView.findViewById(R.id.SettingsRepairShopkeyProCheckBox);
		SettingsRepairAllDataCheckBox = (CheckBox) rootView.findViewById(R.id.SettingsRepairAllDataCheckBox);
		SettingsLocationEditText = (EditText) rootView.findViewById(R.id.SettingsLocationEditText);
		SettingsLocationEditText.setOnClickListener(new EditTextClick());
		SettingsStatusMultiPointEditText = (EditText) rootView.findViewById(R.id.SettingsStatusMultiPointEditText);
		SettingsStatusMultiPointEditText.setOnClickListener(new EditTextClick());
		SettingsStatusEstimateCompletedEditText = (EditText) rootView.findViewById(R.id.SettingsStatusEstimateCompletedEditText);
		SettingsStatusEstimateCompletedEditText.setOnClickListener(new EditTextClick());
    	QuickSettingsButton = (Button) rootView.findViewById(R.id.QuickSettingsButton);
    	QuickSettingsButton.setOnClickListener(new ButtonClick());

		// Runs after every findViewById call, since SettingsLoad writes to each of these views.
		SettingsLoad(); 
		return rootView;
	}

	/**
	 * Writes every field except location, using commit, which blocks until the file is written.
	 * LocationName and LocationID are never written here; only the location dialog stores them, so
	 * the location text field cannot overwrite them.
	 */
	private void SettingsSave() {
		SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("IpAddress", SettingsIPEditText.getText().toString());
		prefEditor.putString("Port", SettingsPortEditText.getText().toString());
		prefEditor.putString("Database", SettingsDatabaseEditText.getText().toString());
		prefEditor.putString("LubeComputer", SettingsLubeComputerEditText.getText().toString());
		prefEditor.putString("KeyTagComputer", SettingsKeyTagComputerEditText.getText().toString());
		prefEditor.putString("ReportProComputer", SettingsReportProComputerEditText.getText().toString());
		prefEditor.putBoolean("RepairProDemand", SettingsRepairProDemandCheckBox.isChecked());
		prefEditor.putBoolean("RepairShopkeyPro", SettingsRepairShopkeyProCheckBox.isChecked());
		prefEditor.putBoolean("RepairAllData", SettingsRepairAllDataCheckBox.isChecked());
		prefEditor.putString("StatusMultiPoint", SettingsStatusMultiPointEditText.getText().toString());
		prefEditor.putString("StatusEstimateCompleted", SettingsStatusEstimateCompletedEditText.getText().toString());
		prefEditor.commit();
	}

	private void SettingsLoad()
	{
		SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		SettingsIPEditText.setText(settings.getString("IpAddress", "192.168.1.0"));
		SettingsPortEditText.setText(settings.getString("Port", "1433"));
		SettingsDatabaseEditText.setText(settings.getString("Database", "TWret"));
		SettingsLocationEditText.setText(settings.getString("LocationName", ""));
		SettingsLubeComputerEditText.setText(settings.getString("LubeComputer", ""));
		SettingsKeyTagComputerEditText.setText(settings.getString("KeyTagComputer", ""));
		SettingsReportProComputerEditText.setText(settings.getString("ReportProComputer", ""));
		SettingsRepairProDemandCheckBox.setChecked(settings.getBoolean("RepairProDemand", false)); 
		SettingsRepairShopkeyProCheckBox.setChecked(settings.getBoolean("RepairShopkeyPro", false)); 
		SettingsRepairAllDataCheckBox.setChecked(settings.getBoolean("RepairAllData", false)); 
		SettingsStatusMultiPointEditText.setText(settings.getString("StatusMultiPoint", ""));
		SettingsStatusEstimateCompletedEditText.setText(settings.getString("StatusEstimateCompleted", ""));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.settings, menu);
	}
	
	/**
	 * Only the change-log item gets extra handling; every item still falls through to the
	 * superclass, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
    		case R.id.action_settings_change_log:
    			Utilities.DisplayChangeLog(getActivity());
    			break;
		}
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on stop keeps the user's edits, including values filled in from a scan, when the user
	 * leaves the screen.
	 */
	@Override
	public void onStop() {
		SettingsSave();
		super.onStop();
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Request code 0 is the one the scan button uses. Any result other than RESULT_OK, such as a
	 * cancelled scan, changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
	            case 0:
	                // The scanned code carries the settings as a JSON object
	                String SettingsData = data.getStringExtra("SCAN_RESULT");
	                // Any parse or read error jumps to the failure toast, but fields already set
	                // by earlier keys keep their new text. The values are only put on screen here;
	                // they reach preferences at the next SettingsSave.
	                try { 
		                JSONObject json = new JSONObject(SettingsData);
		                Iterator<String> keys = json.keys();
		                // Keys are matched exactly and case-sensitively. Unknown keys are ignored
		                // and absent keys leave their field unchanged; for example,
		                // {"Port":"1500","Extra":"x"} sets the port field to 1500 and skips Extra.
		                while(keys.hasNext() ) {
		                	String SettingKey = String.valueOf(keys.next());
		                	if (SettingKey.equals("IP")) { 
		                		SettingsIPEditText.setText(json.getString(SettingKey));
		                	} else {
			                	if (SettingKey.equals("Port")) { 
			                		SettingsPortEditText.setText(json.getString(SettingKey));
			                	} else {
				                	if (SettingKey.equals("Lube")) { 
				                		SettingsLubeComputerEditText.setText(json.getString(SettingKey));
				                	} else {
					                	if (SettingKey.equals("KeyTag")) { 
					                		SettingsKeyTagComputerEditText.setText(json.getString(SettingKey));
					                	} else {
						                	if (SettingKey.equals("Report")) { 
						                		SettingsReportProComputerEditText.setText(json.getString(SettingKey));
						                	} else {
							                	if (SettingKey.equals("Database")) { 
							                		SettingsDatabaseEditText.setText(json.getString(SettingKey));
							                	}
						                	}
					                	}
				                	}
			                	}
		                	}
		                }
		                Toast.makeText(getActivity(), "Your settings were added successfully.", Toast.LENGTH_SHORT).show();
		        		// After a successful parse, wifi is switched off and back on. Any
		        		// exception there is swallowed, so the "refreshed" toast appears either
		        		// way.
		        		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		        		Toast.makeText(getActivity(), "Refreshing wifi...", Toast.LENGTH_SHORT).show();
		        		try {
		        			wifiManager.setWifiEnabled(false);
		    				wifiManager.setWifiEnabled(true);
		        		} catch (Exception ex) { }
		        		Toast.makeText(getActivity(), "Wifi was refreshed.", Toast.LENGTH_SHORT).show();
	                } catch (Exception ex) {
		                Toast.makeText(getActivity(), "There was a problem getting the settings data.", Toast.LENGTH_LONG).show();
	                }
	            break;
	        }
	    }
	}

	/**
	 * The view id name travels through the task as its first argument and comes back as the
	 * result, which tells onPostExecute which field to fill.
	 */
	private void SetStatus(String EditTextName) {
		SetStatusTask SST = new SetStatusTask();
		SST.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EditTextName, "");
	}

    /**
     * Pairs the description shown in the picker with the ID that gets stored in preferences.
     */
    private class Location {
    	String LocationID = "";
    	String Description = "";
    }

    /**
     * Runs the location query on a pool thread. An exception stops the loop, and the rows read
     * before it stay in the lists.
     */
    private class SetLocationTask extends AsyncTask<String, Void, String> {
    	protected String doInBackground(String... values) {
    		try {
    		    // Each run assigns new lists, so repeated taps never pile up duplicate rows.
    		    LocationList = new ArrayList<Location>();
    		    LocationDescList = new ArrayList<String>();

    		    final SQLConnection sql = new SQLConnection(getActivity());
        		ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_locations));
        		while (results.next())
        		{
    		    	Location item = new Location();
        			item.Description = results.getString("Description");
        			item.LocationID = results.getString("LocationID");
        			LocationList.add(item);
        			LocationDescList.add(results.getString("Description"));
        		}
    		} catch (Exception ex) {
    			Log.d("", "");
    		}
    		return "";
    	}
    	
    	/**
    	 * getActivity() is null once the fragment has detached, so no dialog is built then. With
    	 * zero rows, nothing is shown.
    	 */
    	protected void onPostExecute(final String result) {
			if (getActivity() != null && LocationList != null && LocationDescList != null) {
				if (LocationList.size() > 0) {
					final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					// Item 0 is marked as preselected, but nothing is stored until the user taps
					// an item.
					adb.setSingleChoiceItems(LocationDescList.toArray(new String[LocationDescList.size()]), 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the name and the ID are committed to preferences at once, and
							// the text field only mirrors the name.
							SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE); 
							SharedPreferences.Editor prefEditor = settings.edit();
							prefEditor.putString("LocationName", LocationList.get(which).Description);
							prefEditor.putString("LocationID", LocationList.get(which).LocationID);
							prefEditor.commit();
							SettingsLocationEditText.setText(LocationList.get(which).Description);
							dialog.dismiss();
						}
					});

       				adb.setNegativeButton("Cancel", null);
					adb.setTitle("Location");
					adb.show();
				}
			}
    	}
	}
    
	/**
	 * Saving first puts the current screen values into preferences before the background query
	 * starts.
	 */
	private void SetLocation() {
		SettingsSave();
		SetLocationTask SLCT = new SetLocationTask();
		SLCT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

    /**
     * Follows the same pattern as the location lookup, but the list holds only descriptions, in
     * the order the query sorts them.
     */
    private class SetStatusTask extends AsyncTask<String, Void, String> {
    	protected String doInBackground(String... values) {
    		try {
    		    StatusDescList = new ArrayList<String>();

        		ResultSet results = new SQLConnection(getActivity()).Fill("SELECT StatusDescription AS [Description] FROM SM.RepairOrderStatus ORDER BY StatusDescription");
        		while (results.next())
        		{
        			StatusDescList.add(results.getString("Description"));
        		}
    		} catch (Exception ex) {
    			Log.d("", "");
    		}
    		// values[0] is the target field's view id name, handed on unchanged to onPostExecute.
    		return values[0];
    	}
    	
    	protected void onPostExecute(final String result) {
			if (getActivity() != null) {
				if (StatusDescList != null) {
					if (StatusDescList.size() > 0) {
						final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setSingleChoiceItems(StatusDescList.toArray(new String[StatusDescList.size()]), 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Turns the name back into an id. For example,
								// "SettingsStatusMultiPointEditText" resolves to
								// R.id.SettingsStatusMultiPointEditText, which is then looked up
								// in the activity, so the name must match a layout id exactly.
								int id = getResources().getIdentifier(result, "id", getActivity().getPackageName());
								EditText e = (EditText) getActivity().findViewById(id);
								e.setText(StatusDescList.get(which));
								dialog.dismiss();
							}
						});
						adb.setNegativeButton("Cancel", null);
						adb.setTitle("Status");
						adb.show();
					}
				}
			}
    	}
	}

    /**
     * Matches the clicked view by reference; only the quick-settings button is handled.
     */
    class ButtonClick implements View.OnClickListener {
        public void onClick(View v) {
            if ( v == QuickSettingsButton ) {
                Intent intentScan = new Intent(getActivity(),ZBarScannerActivity.class);
                // Request code 0 must match the case that onActivityResult handles.
                startActivityForResult(intentScan, 0);
            }
        }
    }
	
    /**
     * Each status field is passed as its id name string rather than as the view, because
     * SetStatusTask resolves that name again when a choice is made.
     */
    class EditTextClick implements View.OnClickListener {
        public void onClick(View v) {
            if ( v == SettingsLocationEditText ) {
            	SetLocation();
            } else if ( v == SettingsStatusMultiPointEditText ) {
            	SetStatus("SettingsStatusMultiPointEditText");
            } else if ( v == SettingsStatusEstimateCompletedEditText ) {
            	SetStatus("SettingsStatusEstimateCompletedEditText");
            }
        }
    }

}
