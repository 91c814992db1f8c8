/*
 * Shows and edits one stored vehicle record, identified by the "VehicleID" extra of the host
 * activity's intent, along with that vehicle's list of recommendations. Each resume starts
 * background tasks that read the vehicle row and the state table into the shared Vehicle object
 * and state lists, and that load the recommendations. Their results are then pushed into the views
 * on the UI thread. Each stop writes the edited fields back, but only after a details load has
 * succeeded. A VIN from the scanner, from a decoded license plate or from the menu goes through
 * SetVIN. SetVIN stores the VIN, asks the web service to decode it, saves the decoded year, make,
 * model and engine, and then reloads the details.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class VehicleFragment extends Fragment {

	EditText VehicleVinEditText;
	EditText VehicleLicenseEditText;
	EditText VehicleLicenseStateEditText;
	EditText VehicleUnitNoEditText;
	EditText VehicleMemoEditText;
	TextView VehicleDetailsTextView;
	ProgressBar VehicleProgressBar;
	ImageButton VehicleImageButton;
	ImageButton VehicleScanVinImageButton;
	/**
	 * Set when a photo intent is launched and read again when request code 115 returns;
	 * onActivityResult builds a new one if this is null at that point.
	 */
	CaptureImage ImageCapture;

	/**
	 * Read from the host activity's intent extras in onCreateView and used as the key of every SQL
	 * statement here, always passed through quoteSql.
	 */
	String VehicleID;
	Uri imageUri;
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * The single VehicleDetail shared by all tasks: FillVehicleTask overwrites its fields on a
	 * background thread, while the views, the URL builder and the image button read it on the UI
	 * thread. Fields the details query never sets, such as Body, DriveType, Brake, GVW,
	 * Displacement and SubModel, keep whatever VehicleDetail gives them.
	 */
	VehicleDetail Vehicle = new VehicleDetail();
	/**
	 * Parallel with StateAbbrs: the abbreviation at index n belongs to States.get(n). Both are
	 * assigned only in FillVehicleTask.onPostExecute.
	 */
	ArrayList<StateItem> States;
	ArrayList<String> StateAbbrs;
	int selectedStateId;
	/**
	 * The list that the list view's click handlers index by position; it is replaced only by
	 * FillRecTask.onPostExecute.
	 */
	List<RecommendationItem> RecommendationItemList;
	/**
	 * Built by FillRecTask on a background thread and handed to RecommendationItemList once the
	 * task finishes.
	 */
	List<RecommendationItem> RecommendationItemListTemp;
	ListView RecommendationListView;
	/**
	 * True only when the most recent FillVehicleTask read the database without an exception.
	 * UpdateVehicleInfo checks it so that fields which were never filled are not written over the
	 * stored record.
	 */
	Boolean ThreadComplete = false;
	
	List<VehicleDetail> VinDecodeList;
	List<String> VinDecodeDescList;
	
	/**
	 * Pairs the database id of a state with its abbreviation, so a choice in the picker can be
	 * stored by id.
	 */
	private class StateItem {
		String StateID = "";
		String StateAbbr = "";
	}
	
	// Repair items for dialog list
	private static final int REPAIR_PRODEMAND = 0;
	/**
	 * Codes stored in Repair.ID and matched by the switch in OpenSelectedRepair; only that match
	 * matters, not the values themselves.
	 */
	private static final int REPAIR_SHOPKEYPRO = 1;
	private static final int REPAIR_ALLDATA = 3;
	/**
	 * Parallel lists rebuilt on each OpenRepairInfo call: choice n in the dialog maps to
	 * RepairList.get(n).ID.
	 */
	private ArrayList<Repair> RepairList;
	private ArrayList<String> RepairDescList;
	private class Repair {
		int ID;
		String Description;
	}
	
    /**
     * Inflates the layout, applies the app font, binds the views and their click handlers, sets up
     * the state picker, and prepares the image loader and its display options.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);
        
    	// load the custom apps font
    	Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
    	Utilities.applyFonts(rootView, font);
    	
		// Requires the host intent to carry extras that include "VehicleID".
		VehicleID = getActivity().getIntent().getExtras().getString("VehicleID");

		VehicleVinEditText = (EditText) rootView.findViewById(R.id.VehicleVinEditText);
		VehicleLicenseEditText = (EditText) rootView.findViewById(R.id.VehicleLicenseEditText);
		VehicleLicenseStateEditText = (EditText) rootView.findViewById(R.id.VehicleLicenseStateEditText);
		VehicleUnitNoEditText = (EditText) rootView.findViewById(R.id.VehicleUnitNoEditText);
		VehicleMemoEditText = (EditText) rootView.findViewById(R.id.VehicleMemoEditText);
		VehicleProgressBar = (ProgressBar) rootView.findViewById(R.id.VehiclerProgressBar);
		VehicleDetailsTextView = (TextView) rootView.findViewById(R.id.VehicleDetailsTextView);
		VehicleImageButton = (ImageButton) rootView.findViewById(R.id.VehicleImageButton);
		VehicleScanVinImageButton = (ImageButton) rootView.findViewById(R.id.VehicleScanVinImageButton);
		VehicleImageButton.setOnClickListener(new ButtonClick());
		VehicleScanVinImageButton.setOnClickListener(new ButtonClick());

		// The picker lists the abbreviations and starts with index 0 checked, whatever the current
		// state is. Choosing index n sets both the shown abbreviation and Vehicle.LicenseStateId
		// from the matching StateItem.
		VehicleLicenseStateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
			    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			    adb.setTitle("Select State");
			    adb.setSingleChoiceItems(StateAbbrs.toArray(new String[StateAbbrs.size()]), 0, new DialogInterface.OnClickListener() {
			    	@Override
			        public void onClick(DialogInterface d, int n) {
			    		VehicleLicenseStateEditText.setText(StateAbbrs.get(n));
			    		Vehicle.LicenseStateId = States.get(n).StateID;
						d.dismiss();
			        }
			    });
			    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			    adb.show();
			}
		});
        // Create global configuration and initialize ImageLoader with this configuration
        if (!imageLoader.isInited()) {
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
	        	.threadPriority(Thread.NORM_PRIORITY - 2)
	    		.denyCacheImageMultipleSizesInMemory()
	    		.discCacheFileNameGenerator(new Md5FileNameGenerator())
	    		.tasksProcessingOrder(QueueProcessingType.FIFO)
	    		.build();
	        imageLoader.init(config);
        }
		// A missing or failed remote image shows the photo placeholder. Images are cached on disk
		// but not in memory, and RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.photo)
			.showImageOnFail(R.drawable.photo)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
    return rootView;
    }

    /**
     * Reloads both the details and the recommendations on every resume, so changes made in
     * RecommendationActivity or in the image screens show up on return.
     */
    @Override
    public void onResume() {
    	FillVehicleAll();
    	super.onResume();
    }
    
    /**
     * Saves the edited fields whenever the fragment stops; UpdateVehicleInfo skips the write
     * unless the last load succeeded.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	UpdateVehicleInfo();
    }
    
	/**
	 * The fragment keeps its options menu, and with retain-instance its fields, such as
	 * ImageCapture and VehicleID, live across configuration changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.vehicle, menu);
	}
	
    // get the ID of the menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
	    // Each case starts its own action; the method then always returns the superclass result.
	    switch (item.getItemId()) {
        case R.id.action_vehicle_decode_license:
            DecodeLicensePlate();
            break;
        case R.id.action_vehicle_decode_vin:
        	String CurrentVIN = VehicleVinEditText.getText().toString();
        	// Only a 17-character VIN is sent to SetVIN. For example, a 16-character entry shows
        	// the toast instead.
        	if (CurrentVIN.length() == 17){
        		SetVIN(CurrentVIN);
        	} else {
        		Toast.makeText(getActivity(), "This VIN could not be decoded", Toast.LENGTH_SHORT).show();
        	}
        	break;
        case R.id.action_vehicle_scan_vin:
			// Request code 0 routes the scanner result to the VIN branch of onActivityResult; the
			// scan is also reported through URLExecute.
			Intent intentScan = new Intent(getActivity(), ZBarScannerActivity.class);
			startActivityForResult(intentScan, 0);
			URLExecute mobile = new URLExecute(getActivity());
			mobile.MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
			break;
        case R.id.action_add_vehicle_image:
			ImageCapture = new CaptureImage(getActivity(), VehicleID, 0);
			intent = ImageCapture.CreatePictureIntent();
			// Request code 115 routes the camera result to the image-saving branch of
			// onActivityResult.
			startActivityForResult(intent, 115);
			break;
        case R.id.action_vehicle_repair_info:
			OpenRepairInfo();
			break;
        case R.id.action_vehicle_add_recommendation:
			intent = new Intent(getActivity(), RecommendationActivity.class);
			intent.putExtra("VehicleID", VehicleID);
			// An empty RecommendationID extra opens RecommendationActivity for a new
			// recommendation rather than an existing one.
			intent.putExtra("RecommendationID", "");
			startActivity(intent);
			break;
	    }
		return super.onOptionsItemSelected(item);
	}
    /**
     * Dispatches only RESULT_OK results, by request code. Any other result, such as a cancelled
     * scan or photo, only reloads the recommendations.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
	    	case 0:
            	String VinResult = data.getStringExtra("SCAN_RESULT");
            	String ValidatedVinResult = Utilities.ValidateVIN(VinResult);
            	String CurrentVIN = VehicleVinEditText.getText().toString();
            	// An empty string from ValidateVIN is treated as a failed scan.
            	if (!ValidatedVinResult.equals("")) {
            		// With an empty field or the same VIN, the scanned VIN is applied at once. A
            		// different existing VIN is replaced only after the user confirms, and "No"
            		// leaves the field unchanged.
            		if (CurrentVIN.equals("") || CurrentVIN.equals(ValidatedVinResult)) {
            			SetVIN(ValidatedVinResult);
            		} else {
                		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                		builder.setTitle("Replace VIN");
                		builder.setMessage(String.format("Are you sure you want to replace this VIN? \n\n\nOld VIN: %1$s\n\nNew VIN: %2$s\n", CurrentVIN, ValidatedVinResult));
                		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SetVIN(ValidatedVinResult);
								dialog.dismiss();
							}
                		});
                		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								dialog.dismiss();
							}
                		});
                		AlertDialog alert = builder.create();
                		alert.show();
            		}
            	} else {
            		Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
            	}
	    	    break;
	    	// Save is called first, then the listener is set; once the image's identifier is
	    	// generated, GuidGenerated reloads the details so the new image appears.
	    	case 115:
    			if (ImageCapture == null) {
    				ImageCapture = new CaptureImage(getActivity(), VehicleID, 0);
    			}
				ImageCapture.Save();
				ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
	        break;    
	    	}
    	} else {
    		FillRecs();
    	}
    }

	/**
	 * Shows the VIN, stores it in the vehicle row and starts the web decode. An empty VIN stores
	 * nothing and shows the scan-failure toast.
	 */
	private void SetVIN(String vin) {
    	if (!vin.equals("")){
    		VehicleVinEditText.setText(vin);
    		SQLConnection sql = new SQLConnection(getActivity());
    		sql.ExecuteAsync("update customervehicle set vin = '" + vin.replace("'", "''") + "' where uniqueid = '" + quoteSql(VehicleID) + "'");
    		VinDecode(vin);
    	} else {
    		Toast.makeText(getActivity(), "There was a problem scanning the VIN", Toast.LENGTH_SHORT).show();
    	}
	}

	/**
	 * Doubles single quotes in strings so they fit inside a quoted SQL literal: O'Neil becomes
	 * O''Neil. Non-String values, including null, come back unchanged.
	 */
	private static Object quoteSql(Object value) {
		return value instanceof String ? ((String) value).replace("'", "''") : value;
	}

	/**
	 * The listener decides what happens next: a decoded vehicle goes to UpdateVehicleIDs, while
	 * null shows a toast and changes nothing.
	 */
	private void VinDecode(String vin){
		WebServiceHelper webService = new WebServiceHelper(getActivity());
		webService.setVinDecodeCompleteListener(new WebServiceHelper.OnVinDecodeCompleteListener(){
			@Override
			public void onVinDecodeComplete(VehicleDetail vehicle) {
				if(vehicle != null){
					UpdateVehicleIDs(vehicle);
				} else {
					Toast.makeText(getActivity(), "VIN could not be decoded", Toast.LENGTH_SHORT).show();
				}
			}
		});
		webService.getVinDecode(vin);
	}

	/**
	 * Fills the update-ids SQL resource with the vehicle id and the decoded year, make, model,
	 * engine and their ids, in that order. It then runs the update in a task that reloads the
	 * details when done.
	 */
	private void UpdateVehicleIDs(VehicleDetail item){
    	String selSQL = getString(R.string.sql_update_vehicle_ids);
   		selSQL = String.format(selSQL, quoteSql(VehicleID), quoteSql(item.Year), item.Make.replace("'", "''"), item.Model.replace("'", "''"), quoteSql(item.Engine), quoteSql(item.MakeId), quoteSql(item.ModelId), quoteSql(item.EngineId));
   		ExecuteSQLAndRefresh t = new ExecuteSQLAndRefresh();
   		// The thread pool lets this update run alongside other tasks instead of queueing behind
   		// serially executed ones.
   		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { selSQL, ""});
    	try {
    		// These header views belong to the host activity, not this fragment's layout. The
    		// title becomes "<customer text> - <year> <make> <model>", and any failure here is
    		// ignored.
    		TextView TitleTextView = (TextView) getActivity().findViewById(R.id.TitleTextView);
    		TextView CustomerTextView = (TextView) getActivity().findViewById(R.id.CustomerTextView);
    		TextView VehicleTextView = (TextView) getActivity().findViewById(R.id.VehicleTextView);
    		TitleTextView.setText(CustomerTextView.getText().toString() + " - " + item.Year + " " + item.Make + " " + item.Model);
    		VehicleTextView.setText(item.Year + " " + item.Make + " " + item.Model);
		} catch (Exception e) {
		}
    	
    }

    /**
     * Reads every edit field, doubling single quotes in each, and writes them in one statement.
     */
    private void UpdateVehicleInfo() {
		// Update Vehicle information
		String VIN = VehicleVinEditText.getText().toString().replace("'", "''");
		String License = VehicleLicenseEditText.getText().toString().replace("'", "''");
		String LicenseState = VehicleLicenseStateEditText.getText().toString().replace("'", "''");
		String UnitNo = VehicleUnitNoEditText.getText().toString().replace("'", "''");
		String Memo = VehicleMemoEditText.getText().toString().replace("'", "''");
		if (ThreadComplete) {
			String insSQL = getResources().getString(R.string.sql_update_vehicle_details);
			// The resource's placeholders must follow this order: vehicle id, VIN, license, unit
			// number, memo, license state. This differs from the order in which the fields are
			// read above.
			insSQL = String.format(insSQL, quoteSql(VehicleID) , VIN , License , UnitNo , Memo , LicenseState);
			SQLConnection sql = new SQLConnection(getActivity());
			sql.ExecuteAsync(insSQL);
		}
    }

	/**
	 * Starts two independent loads; neither waits for the other, so either may finish first.
	 */
	private void FillVehicleAll(){
		FillVehicleDetails();
		FillRecs();
    }

	/**
	 * Runs on the thread pool so the details load does not queue behind other tasks.
	 */
	private void FillVehicleDetails(){
        FillVehicleTask task = new FillVehicleTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", ""});
    }
	
	/**
	 * Uses plain execute, so on the default serial executor this load waits its turn behind other
	 * serially executed tasks. It is used after the VIN update and after an image is saved.
	 */
	private void FillVehicleDetailsDelayed(){
        FillVehicleTask task = new FillVehicleTask();
        task.execute(new String[] { "", ""});
    }

    /**
     * Loads the vehicle row and all states in the background, then copies them into the views and
     * the fragment's fields on the UI thread. The returned string is null on any exception and
     * non-null otherwise.
     */
    private class FillVehicleTask extends AsyncTask<String, Void,String> {	        
		// each load fills its own state lists: the state picker reads the fragment's on the UI thread
		ArrayList<StateItem> States;
		ArrayList<String> StateAbbrs;

        @Override
		protected String doInBackground(String... params) {
			States = new ArrayList<StateItem>();
			StateAbbrs = new ArrayList<String>();
			StateItem state;
			ResultSet VehicleResults;
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(R.string.sql_select_vehicle_details);
				selSQL = String.format(selSQL, quoteSql(VehicleID));
				VehicleResults = sql.Fill(selSQL);
				// When several rows match, the last one wins; when none match, Vehicle keeps its
				// earlier values.
				while (VehicleResults.next()) {
	        		Vehicle.ImageUnique = VehicleResults.getString("ImageUnique");
	        		Vehicle.VIN = VehicleResults.getString("Vin");
	        		Vehicle.License = VehicleResults.getString("License");	        			        		
	        		Vehicle.LicenseState = VehicleResults.getString("LicenseState");
	        		Vehicle.LicenseStateId = VehicleResults.getString("LicenseStateId");
					Vehicle.Year = VehicleResults.getString("Year");
					Vehicle.Make = VehicleResults.getString("Make");
					Vehicle.Model = VehicleResults.getString("Model");
					Vehicle.Engine = VehicleResults.getString("Engine");
	        		Vehicle.UnitNo = VehicleResults.getString("UnitNo");
	        		Vehicle.Memo = VehicleResults.getString("VehicleMemo");
				}
				String selSQLStates = "SELECT StateId, StateAbbr FROM State"; 
				ResultSet StateResults = sql.Fill(selSQLStates);	
				while (StateResults.next()) {
					state = new StateItem();
					state.StateID = StateResults.getString("StateId");
					state.StateAbbr = StateResults.getString("StateAbbr");
					StateAbbrs.add(StateResults.getString("StateAbbr"));
					States.add(state);
				}
		        
			} catch (Exception e) {
				Log.d("", "");
				return null;
			}
	 
	        // Callers always pass "" as the second parameter, so a non-null result marks a
	        // successful load.
	        return params[1];
		}
	        
    	/**
    	 * Runs even after a failed load, showing whatever Vehicle holds at that point. A non-empty
    	 * ImageUnique selects the stored image by that id; otherwise the built-in vehicle drawable
    	 * is shown.
    	 */
    	@Override
    	  protected void onPostExecute(String result) {
    		if (!Vehicle.ImageUnique.equals("")) {
    			imageLoader.displayImage(String.format("https://botimage.blob.core.windows.net/images/%1$s.png", Vehicle.ImageUnique), VehicleImageButton, options);
    		} else {
				imageLoader.displayImage("drawable://" + R.drawable.vehicle, VehicleImageButton);
    		}
    		VehicleVinEditText.setText(Vehicle.VIN);
    		VehicleLicenseEditText.setText(Vehicle.License);
    		VehicleLicenseStateEditText.setText(Vehicle.LicenseState);
    		VehicleUnitNoEditText.setText(Vehicle.UnitNo);
    		VehicleMemoEditText.setText(Vehicle.Memo);
    		VehicleProgressBar.setVisibility(View.GONE);
			// Builds three lines of text: year, make and model; body and engine; drive type;
			// followed by brake and GVW on the same line as the drive type.
			String VehicleDetailsText = Vehicle.Year + " " + Vehicle.Make + " " + Vehicle.Model + "\n" + Vehicle.Body + " " + Vehicle.Engine + "\n" + Vehicle.DriveType + "\n" + Vehicle.Brake + " " + Vehicle.GVW;  
    		VehicleDetailsTextView.setText(VehicleDetailsText );
    		VehicleFragment.this.States = States;
    		VehicleFragment.this.StateAbbrs = StateAbbrs;
    		// Only a successful load re-enables saving on stop; a failed reload turns saving off
    		// again.
    		ThreadComplete = result != null;
    	}
    }
	
	/**
	 * Uses serial execute, so recommendation loads run one at a time, in order.
	 */
	private void FillRecs(){
		FillRecTask task = new FillRecTask();
		task.execute(new String[] { "", ""});
    }

    /**
     * Reads the recommendations into the temporary list. If the query throws before the list is
     * created, the previous temporary list stays, which is null on the first run.
     */
    private class FillRecTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
            	SQLConnection sql = new SQLConnection(getActivity());
           		String selSQL = getResources().getString(R.string.sql_select_vehicle_recommendations);
        		selSQL = String.format(selSQL, quoteSql(VehicleID));
    			ResultSet RecResults = sql.Fill(selSQL);
				RecommendationItemListTemp = new ArrayList<RecommendationItem>(); 
				while (RecResults.next()){
					RecommendationItem item = new RecommendationItem();
					item.RecommendationID = RecResults.getString("RecommendationID");
					item.CategoryDesc = RecResults.getString("CategoryDesc");
					item.RecommendDate = RecResults.getDate("RecommendDate");
					item.RecommendText = RecResults.getString("RecommendText");
					item.CategoryID = RecResults.getString("CategoryID");
					RecommendationItemListTemp.add(item);	
				}
            } catch (Exception e) {
			}
            return params[1];
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// A null temporary list means no load has ever succeeded, so the list and the tab keep
        	// their current state.
        	if (RecommendationItemListTemp != null){
        		RecommendationItemList = RecommendationItemListTemp;
        		if (getActivity() != null) {
			    	RecommendationItemAdapter adapter
			    		= new RecommendationItemAdapter(getActivity(), R.layout.listview_item_recommendation, RecommendationItemList.toArray(new RecommendationItem[RecommendationItemList.size()]));
			    	// Picks the last action-bar tab whose text starts with "VEHICLE" and marks it
			    	// "VEHICLE*" while at least one recommendation exists. Any failure, such as
			    	// there being no action bar, leaves the tab untouched.
			    	try {
			    		ActionBar.Tab tab = null;
			    		for (int i = 0; i < getActivity().getActionBar().getTabCount(); i++)
			    			if (getActivity().getActionBar().getTabAt(i).getText().toString().startsWith("VEHICLE"))
			    				tab = getActivity().getActionBar().getTabAt(i);
			    		if (RecommendationItemList.size() > 0) {
					    	tab.setText("VEHICLE*");		    			
			    		} else {
					    	tab.setText("VEHICLE");		    								    			
			    		}
					} catch (Exception e) {
					}
			    	
			    	// Looked up in the host activity rather than in rootView; nothing is bound
			    	// when the view is absent.
			    	RecommendationListView = (ListView) getActivity().findViewById(R.id.RecommendationsListView);
			    	if (RecommendationListView != null) {
				    	RecommendationListView.setAdapter(adapter);
				    	RecommendationListView.setItemsCanFocus(false);
				    	RecommendationListView.setClickable(true);
				    	RecommendationListView.setLongClickable(true);
				    	RecommendationListView.setVisibility(View.VISIBLE);

				    	RecommendationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
				                    final int position, long id) {
				    			// Ignores positions past the end of the list. With three items,
				    			// for example, position 3 is skipped.
				    			if (RecommendationItemList.size() - 1 >= position){								
				    				Bundle bundle = new Bundle();
			            			bundle.putString("VehicleID", VehicleID);
				    				bundle.putString("RecommendationID", RecommendationItemList.get(position).RecommendationID);
				    				bundle.putString("RecommendText", RecommendationItemList.get(position).RecommendText);
				    				bundle.putString("CategoryDesc", RecommendationItemList.get(position).CategoryDesc);
				    				bundle.putString("CategoryID", RecommendationItemList.get(position).CategoryID);
				    				// The date travels as epoch milliseconds because the bundle
				    				// holds it as a long.
				    				bundle.putLong("RecommendDate", RecommendationItemList.get(position).RecommendDate.getTime());
						            Intent intentRec = new Intent(getActivity(), RecommendationActivity.class);
						            intentRec.putExtras(bundle);
				    				startActivity(intentRec);
				    			}		            
				        	}
				    	});
				    	
				    	// Deletes the item by RecommendationID after confirmation, then reloads
				    	// the list. Returning true consumes the long press.
				    	RecommendationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> arg0,
									View arg1, int pos, long id) {
								final int SelectedItemPosition = pos;
		            			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		            			builder.setTitle("Delete Recommendation");
		            			builder.setMessage("Are you sure you want to delete this recommendation?");
		            			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							SQLConnection sql = new SQLConnection(getActivity());
		    				    		sql.ExecuteAsyncDelayed(String.format(getString(R.string.sql_delete_vehicle_recommendation), quoteSql(RecommendationItemList.get(SelectedItemPosition).RecommendationID)));
		    				    		Log.v("TAG", "delSQL: " + String.format(getString(R.string.sql_delete_vehicle_recommendation), quoteSql(RecommendationItemList.get(SelectedItemPosition).RecommendationID)));
		    				    		FillRecs();
		    							dialog.dismiss();
		    						}
		            			});
		            			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {								dialog.dismiss();
		    						}
		            			});
		            			AlertDialog alert = builder.create();
		            			alert.show();

								return true;
							}
				    	});
			    	}
				}
        	}
        }
    }

	/**
	 * Requires both a plate and a state. It first stores the plate and state in the vehicle row,
	 * then decodes the plate to a VIN in the background.
	 */
	private void DecodeLicensePlate() {
		if (!VehicleLicenseEditText.getText().toString().equals("")){
			if (!VehicleLicenseStateEditText.getText().toString().equals("")){
			    	SQLConnection sql = new SQLConnection(getActivity());
	    			String insSQL = getResources().getString(R.string.sql_update_vehicle_license);
		    		// The resource's placeholders are in the order license, vehicle id, state.
		    		insSQL = String.format(insSQL, VehicleLicenseEditText.getText().toString().replace("'", "''"), quoteSql(VehicleID) , VehicleLicenseStateEditText.getText().toString().replace("'", "''"));
		    		sql.ExecuteAsyncDelayed(insSQL);
		    		LicenseDecodeTask task = new LicenseDecodeTask(); 
		    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { VehicleLicenseEditText.getText().toString(), VehicleLicenseStateEditText.getText().toString()});
					
			} else { Toast.makeText(getActivity(), "You must enter a license state. . . ", Toast.LENGTH_LONG).show(); }
		} else { Toast.makeText(getActivity(), "You must enter a license plate. . . ", Toast.LENGTH_LONG).show(); }
	}

    /**
     * Takes the plate in params[0] and the state in params[1], and returns the decoded VIN. The
     * result is "" when decoding throws or finds nothing.
     */
    private class LicenseDecodeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
    		String VIN = "";
    		try {
    			CarfaxHelper carfax = new CarfaxHelper();
    			VIN = carfax.DecodeLicense(params[0], params[1]);
    		} catch (Exception e) {
    			Log.d("", "");
    		}
            return VIN;
        }        
        @Override
        protected void onPostExecute(String result) {
        	// Does nothing once the fragment is detached; otherwise a non-empty VIN goes through
        	// SetVIN, so it is stored and decoded.
        	if (getActivity() != null) {
        		if (!result.equals("")) {
        			VehicleVinEditText.setText(result);
        			SetVIN(result);
        		} else {
        			Toast.makeText(getActivity(), "License was unable to be decoded. . .", Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }
	
    /**
     * Runs the SQL in params[0] synchronously on a background thread, returning null on an
     * exception and "" on success. Afterwards it always reloads the details, but shows the success
     * toast only when the statement ran.
     */
    private class ExecuteSQLAndRefresh extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(getActivity());
				sql.Execute(params[0]);
            } catch (Exception e) {
            	return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
        	FillVehicleDetailsDelayed();
        	if (result != null)
	    		Toast.makeText(getActivity(), "VIN decoded", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Offers each repair source enabled in the "MySettings" preferences, always in the same fixed
	 * order. With none enabled it shows a toast, with one it opens that source directly, and with
	 * several it shows a chooser. For example, if the first two are enabled, tapping the second
	 * entry opens the source whose code is REPAIR_SHOPKEYPRO.
	 */
	private void OpenRepairInfo() {
    	SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		boolean RepairProDemand = settings.getBoolean("RepairProDemand", false);
		boolean RepairShopkeyPro = settings.getBoolean("RepairShopkeyPro", false);
		boolean RepairAllData= settings.getBoolean("RepairAllData", false);
		
		RepairList = new ArrayList<Repair>();
		RepairDescList = new ArrayList<String>(); 
		if (RepairProDemand) {
			Repair item = new Repair();
			item.Description = "ProDemand";
			item.ID = REPAIR_PRODEMAND;
			RepairList.add(item);
			RepairDescList.add("ProDemand");
		}
		if (RepairShopkeyPro){
			Repair item = new Repair();
			item.Description = "ShopkeyPro";
			item.ID = REPAIR_SHOPKEYPRO;
			RepairList.add(item);
			RepairDescList.add("ShopkeyPro");
		}
		if (RepairAllData){
			Repair item = new Repair();
			item.Description = "AllData";
			item.ID = REPAIR_ALLDATA;
			RepairList.add(item);
			RepairDescList.add("AllData");
		}
		
    	if (RepairDescList.size() > 0){
    		if (RepairDescList.size() == 1) {
    			OpenSelectedRepair(RepairList.get(0).ID);
    		} else {
    		    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    		    adb.setSingleChoiceItems(RepairDescList.toArray(new String[RepairDescList.size()]), 0, new DialogInterface.OnClickListener() {
    		    	@Override
    		        public void onClick(DialogInterface d, int n) {
    		    		int RepairType = RepairList.get(n).ID;
    		    		OpenSelectedRepair(RepairType);
    					d.dismiss();
    		        }
    		    });
    		    adb.setNegativeButton("Cancel", null);
    		    adb.setTitle("Symptom");
    		    adb.show();
    		} 
    	} else { Toast.makeText(getActivity(), "You must select atleast one repair in the Mobile Manager settings screen", Toast.LENGTH_SHORT).show(); }
	}
	
	/**
	 * Needs a VIN. It builds the URL for the chosen source, copies the VIN to the clipboard, and
	 * hands the URL to whatever app handles ACTION_VIEW.
	 */
	private void OpenSelectedRepair(int RepairType) {
		String url = "";
		String vin = VehicleVinEditText.getText().toString();
		if (!vin.equals("")){
			switch(RepairType){
			case REPAIR_PRODEMAND:
				url = "http://www1.prodemand.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance";
		    	// The engine label gets an encoded " Eng" suffix only when a displacement is
		    	// known: "2.0L" becomes "2.0L%20Eng".
		    	String eng = Vehicle.Displacement;
		    	if (!eng.equals("")){
		    		eng += "%20Eng";
		    	}
		    	// Removes door-count prefixes from the body, so "4D Sedan" becomes "Sedan".
		    	String body = Vehicle.Body.replace("2D ", "").replace("3D ", "").replace("4D ", "");
				try {
					url = String.format(url, Vehicle.Year, URLEncoder.encode(Vehicle.Make,"UTF-8"), URLEncoder.encode(Vehicle.Model,"UTF-8"), eng, URLEncoder.encode(Vehicle.SubModel,"UTF-8"), URLEncoder.encode(body,"UTF-8"));
				} catch (Exception e){
			    	// If any field fails to encode, a shorter template is used instead.
			    	url = "http://www1.prodemand.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
				}
				break;
			case REPAIR_SHOPKEYPRO:
				url = "http://www1.shopkeypro.com/Main/Index#%1$s|%2$s|%3$s|%4$s|%5$s|||%6$s||||||mi/Maintenance";
		    	eng = Vehicle.Displacement;
		    	if (!eng.equals("")){
		    		eng += "%20Eng";
		    	}
		    	body = Vehicle.Body.replace("2D ", "").replace("3D ", "").replace("4D ", "");
				try {
					url = String.format(url, Vehicle.Year, URLEncoder.encode(Vehicle.Make,"UTF-8"), URLEncoder.encode(Vehicle.Model,"UTF-8"), eng, URLEncoder.encode(Vehicle.SubModel,"UTF-8"), URLEncoder.encode(body,"UTF-8"));
				} catch (Exception e){
			    	url = "http://www1.shopkeypro.com/Main/Index#%1$s|||||||||||||mi/Maintenance";
				}
				break;
			case REPAIR_ALLDATA:
				url = "https://my.alldata.com/#/home";
				break;
			}
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("VIN", vin);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), "VIN copied to clipboard", Toast.LENGTH_SHORT).show();
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			
		} else { Toast.makeText(getActivity(), "You need atleast the vin to open in ProDemand", Toast.LENGTH_SHORT).show(); }
	}

	/**
	 * The image button either opens the saved image full screen or, when the vehicle has no image
	 * yet, starts a photo capture with request code 115. The scan button does the same as the scan
	 * menu item.
	 */
	class ButtonClick implements View.OnClickListener {
     public void onClick(View v) {
    		Intent intent;
	        if (v == VehicleImageButton) {
				if (!Vehicle.ImageUnique.equals("")) {
	    			Bundle bundle = new Bundle();
	    			bundle.putString("ImageUnique", Vehicle.ImageUnique);
	    			bundle.putString("ID", VehicleID);
	    			bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.Vehicle);
		            intent = new Intent(getActivity(), ImageExpandActivity.class);
		            intent.putExtras(bundle);
					getActivity().startActivity(intent);
				} else {
					ImageCapture = new CaptureImage(getActivity(), VehicleID, 0);
					intent = ImageCapture.CreatePictureIntent();
					startActivityForResult(intent, 115);
				}
	        } else if (v == VehicleScanVinImageButton) {
	            Intent intentScan = new Intent(getActivity(), ZBarScannerActivity.class);
	            startActivityForResult(intentScan, 0);
	            URLExecute mobile = new URLExecute(getActivity());
	            mobile.MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
	        } 
     }
    };
	/**
	 * Receives the identifier generated once a captured image is saved, and reloads the details so
	 * that ImageUnique and the image button pick it up.
	 */
	class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
		@Override
		public void onGuidGenerated(String ImageUnique) {
			FillVehicleDetailsDelayed();
		}
	}
}
