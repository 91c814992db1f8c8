/*
 * Lists a vehicle's past multipoint inspections and lets the user open, delete or start one, doing
 * each database step in an AsyncTask. Starting an inspection runs a chain:
 * VerifyRequirementsAndAddInspectionTask loads the odometer, the shared settings and the
 * templates; an odometer prompt loops back into it; a template choice leads through AddInspection
 * to AddInspectionTask, and then to MPIActivity. When MPIActivity returns OK, UpdateMPIHeaderTask
 * updates the header and then refills the list. The ids come from the host activity's intent
 * extras, and the setting fields are shared state that the background tasks write and later steps
 * read.
 */
package com.norvatro.shopmanagementtasco;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class InspectionFragment extends Fragment {

    /**
     * Read from the host activity's intent extras in onCreateView, so any task started before that
     * would format its SQL with nulls.
     */
    private String RepairOrderID;
	private String WorkOrderNumber;
    private String CustID;
    private String VehicleID;
    private ListView list;
    private List<InspectionItem> InspectionItemList;
    /**
     * Built by FillInspectionTask in the background and only copied into InspectionItemList when
     * the load succeeds; null marks a failed load.
     */
    private List<InspectionItem> InspectionItemListTemp;
    private ProgressBar InspectionProgressBar;
    /**
     * Set by onActivityResult so that the next onResume skips its own refill, because
     * UpdateMPIHeaderTask refills once the header update is done.
     */
    private Boolean HasActivityResult = false;
    private List<MPITemplate> MPITemplateList = new ArrayList<MPITemplate>();
    private List<String> MPITemplateDescriptionList = new ArrayList<String>();
    /**
     * These settings keep their defaults until VerifyRequirementsAndAddInspectionTask overwrites
     * them from the shared settings, so their values depend on which settings rows exist.
     */
    private boolean IsEnhancedMultiPoint = false;
    private boolean IsOdometerNeeded = false;
    private boolean IsLaborPromptNeeded = false;
    /**
     * Compared as "0", "2" and other values: "2" makes the add flow ask the user, "0" counts as
     * off, and any other value is passed through unchanged.
     */
    private String LaborToInspectionChoice = "2";
    private String SureTrackToInspectionChoice = "2";
    private String SureTrackGroupTitle = "Common Concerns With Your Vehicle Model";
    private int SureTrackCount = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View rootView = inflater.inflate(R.layout.fragment_inspection, container, false);
        Bundle bundle = getActivity().getIntent().getExtras();
        this.RepairOrderID = bundle.getString("RepairOrderID");
		this.WorkOrderNumber = bundle.getString("WorkOrder");
        this.CustID = bundle.getString("CustID");
        this.VehicleID = bundle.getString("VehicleID");
        
        this.InspectionProgressBar = (ProgressBar) rootView.findViewById(R.id.InspectionProgressBar);
        
        return rootView;
    }

    @Override
    public void onResume() {
    	// Order matters: onActivityResult runs before onResume, so on a return from MPIActivity
    	// the flag skips this load and clears itself.
    	if (!this.HasActivityResult) {
            FillInspection();
    	}
        else {
    		this.HasActivityResult = false;
    	}
        super.onResume();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inspection, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
        case R.id.action_add_inspection:
            VerifyRequirementsAndAddInspection();
        	break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStop() {
        super.onStop();

    	// Clears the flag so that a result which arrives without a following onResume cannot
    	// suppress the next normal refresh.
    	this.HasActivityResult = false;
    }
    
    private void FillInspection() {
    	FillInspectionTask fill = new FillInspectionTask();
		// Uses the thread pool, so this first load runs in parallel with other tasks. The ""
		// second argument comes back as the task's result.
		fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}
    
    private void FillInspectionDelayed() {
    	FillInspectionTask fill = new FillInspectionTask();
        // Plain execute() uses AsyncTask's default executor, which is serial on Android 3.0 and
        // later, so this refill waits behind earlier tasks started the same way.
        fill.execute("", "");
    }
    
    public void LoadMPIActivity(String MPIID) {
        Bundle bundle = new Bundle();
        bundle.putString("MPIID", MPIID);
        bundle.putString("VehicleID", VehicleID);
        Intent intent = new Intent(getActivity(), MPIActivity.class);
        intent.putExtras(bundle);
        // Request code 1 is the value that onActivityResult matches.
        startActivityForResult(intent, 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 1) {
	        if(getActivity().RESULT_OK == resultCode){
	        	this.HasActivityResult = true;
	        	
	            // The returned MPIID is the one sent to MPIActivity in the extras.
	            String MPIID = data.getStringExtra("MPIID");
	            
	            UpdateMPIHeaderTask task = new UpdateMPIHeaderTask();
	            task.execute(MPIID, "");
	        }
	    }
	}
    
    private void VerifyRequirementsAndAddInspection() {
    	VerifyRequirementsAndAddInspectionTask task = new VerifyRequirementsAndAddInspectionTask();
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }
    
    private class MPITemplate
    {
    	String MPIHeaderID = "";
    	String ReportTitle = "";
    }
    
    private void AddInspectionWithSureTrack(final String MPIHeaderID) {
    	// One task is shared by both buttons, so only a single execution can happen; an AsyncTask
    	// cannot be run twice.
    	final AddInspectionTask task = new AddInspectionTask();
    	
    	// The dialog appears if either setting is "2". Example: labor "2" and SureTrack "0" gives
    	// the boxes checked as [true, false]; any value other than "0" starts its box checked.
    	if (this.LaborToInspectionChoice.equals("2") || this.SureTrackToInspectionChoice.equals("2")) {   	
	        ArrayList<String> autoAddList = new ArrayList<String>();
	        autoAddList.add("Work Order Labor Lines");
	        autoAddList.add("SureTrack Most Common Vehicle Issues");
	        
	        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
	        final boolean[] multiSelect = new boolean[autoAddList.size()];
	        
	        if (this.LaborToInspectionChoice.equals("0"))
	        	multiSelect[0] = false;
	        else
	        	multiSelect[0] = true;
	        
	        if (this.SureTrackToInspectionChoice.equals("0"))
	        	multiSelect[1] = false;
	        else
	        	multiSelect[1] = true;
	        
	        adb.setMultiChoiceItems(autoAddList.toArray(new String[autoAddList.size()]), multiSelect, new DialogInterface.OnMultiChoiceClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                // The dialog toggles the shared array in place, and the Yes handler reads it
	                // when tapped.
	                multiSelect[which] = isChecked;
	            }
	        });
	        
	        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface d, int n) {
	            	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, 
	            			Utilities.BooleanToString(multiSelect[0]),
	            			Utilities.BooleanToString(multiSelect[1]));
	            }
	        });
	        
	        adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface d, int n) {
	            	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "0", "0");
	            }
	        });
	        
	        adb.setTitle("Do you want to add the following enhancements to the inspection?");
	        adb.show();
        }
    	else {
    		// With neither setting set to "2", the stored values are passed straight through.
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID,
    				this.LaborToInspectionChoice,
    				this.SureTrackToInspectionChoice);
    	}
    }
    
	private void AddInspection(final String MPIHeaderID) {
    	final AddInspectionTask task = new AddInspectionTask();
    	
    	// Only "2" asks the user; for example, "1" or "0" goes straight to the task with no
    	// dialog.
    	if (this.LaborToInspectionChoice.equals("2")) {
	    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Inspection");
			alert.setMessage("Do you want to add the labor lines from your work order to this inspection?");
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "1");
			}
			});
			
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "0");
			}
			});
			
			alert.show();
    	}
    	else {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, this.LaborToInspectionChoice);
    	}
    }
    
    private class AddInspectionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// "-1" stays the result when the query fails, throws or returns no row.
			String MPIID = "-1";
			
			try {
				String selSQL = getResources().getString(R.string.sql_insert_mpi_enhanced);
				SQLConnection sql = new SQLConnection(getActivity());
				// Template arguments in order: repair order, work order, customer, vehicle,
				// template header id, and the labor choice.
				selSQL = String.format(selSQL, RepairOrderID, WorkOrderNumber, CustID, VehicleID, params[0], params[1]);
				
				ResultSet results = sql.Fill(selSQL);
				
				if (results.next()) {
					MPIID = results.getString("MPIID");
				}
			}
			catch (Exception ex) {
				
			}
			
			return MPIID;
	    }
	    
		@Override
	    protected void onPostExecute(String result) {
			// the screen may have been left while the inspection was added
			if (getActivity() != null && String.valueOf(result) != "-1") {
	        	// Doubling single quotes lets the status text sit inside a quoted SQL literal. An
	        	// empty or missing setting skips the status update.
	        	String StatusText = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE).getString("StatusMultiPoint", "").replace("'", "''");
	        	
	        	if (!StatusText.equals("")) {
		        	SQLConnection sql = new SQLConnection(getActivity());
					sql.ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_update_repairorder_status), RepairOrderID, StatusText));
	        	}
	        	
	        	new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_INSPECTION);
	        	
	        	// Opens the new inspection in MPIActivity; its OK result then triggers the header
	        	// update and a refill.
	        	LoadMPIActivity(result);
			}
	    }
    }
    
    private void PromptOdometer() {
    	final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Odometer");
		alert.setMessage("Enter the vehicle's current odometer reading");
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			
			// Anything Utilities.isNumeric rejects is shown as a toast and does not rerun the
			// verification.
			if (Utilities.isNumeric(value))
				UpdateOdometer(value);
			else
				Toast.makeText(getActivity(), "Invalid odometer!", Toast.LENGTH_LONG).show();
		}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
		}
		});

		alert.show();
		
		// The EditText only gets a parent once show() has built the dialog, so the padding is
		// applied here rather than before.
		ViewGroup parent = (ViewGroup) input.getParent();
		parent.setPadding(20, 0, 20, 0);
    }
    
    private void UpdateOdometer(String Odometer) {
    	UpdateOdometerTask task = new UpdateOdometerTask();
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Odometer, "");
    }
    
    private class UpdateOdometerTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				String selSQL = String.format(getResources().getString(R.string.sql_update_repairorder_odometer), RepairOrderID, params[0]);
				SQLConnection sql = new SQLConnection(getActivity());
				sql.Execute(selSQL);
			}
			catch (Exception ex) {
				
			}
			
			return "";
	    }
	    
		@Override
	    protected void onPostExecute(String result) {
			// Reruns the whole check, which reads the odometer again; if the stored value is still
			// not above zero, the prompt appears again.
			VerifyRequirementsAndAddInspection();
	    }
    }
	
	private class VerifyRequirementsAndAddInspectionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				
				String selSQL = String.format(getResources().getString(R.string.sql_select_repairorder_odometer), RepairOrderID);
				ResultSet odomresults = sql.Fill(selSQL);
				
				int Odometer = 0;
				
				if (odomresults.next()) {
					Odometer = odomresults.getInt("Odometer");
				}
				
				// An odometer of 0, a negative value or no row at all means the prompt is needed.
				if (Odometer > 0)
					IsOdometerNeeded = false;
				else
					IsOdometerNeeded = true;
				
				// Rows are matched by exact key. Keys that are not listed are ignored, and
				// settings that are absent keep their current field values.
				ResultSet laborresults = sql.Fill(String.format(getResources().getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI."));
				
				while (laborresults.next()) {
					if (laborresults.getString("key").equals("BOT.Mobile.MPI.AutoLabor")) {
						LaborToInspectionChoice = laborresults.getString("value");
					}
					else if (laborresults.getString("key").equals("BOT.Mobile.MPI.AutoSureTrack")) {
						SureTrackToInspectionChoice = laborresults.getString("value");
					}
					else if (laborresults.getString("key").equals("BOT.Mobile.MPI.AutoSureTrackGroupTitle")) {
						SureTrackGroupTitle = laborresults.getString("value");
					}
					else if (laborresults.getString("key").equals("BOT.Mobile.MPI.AutoSureTrackCount")) {
						// A value that is not a number throws here, and the catch makes the whole
						// check return null, so nothing happens afterward.
						SureTrackCount = Integer.valueOf(laborresults.getString("value"));
					}
				}
				
				// Templates are loaded only once per fragment instance. An empty result leaves the
				// list empty, so the next attempt queries again.
				if (MPITemplateList.size() == 0)
		    	{
			    	// IsEnhancedMultiPoint is set only while the template list is still empty;
			    	// after templates load, it keeps its earlier true value.
			    	if (sql.TableExists("BOT_MPI_Header", true)) {
			    		IsEnhancedMultiPoint = true;
			    		
			    		String selSQL1 = getString(R.string.sql_select_mpi_templates);
			    		
			    		ResultSet templateresults = sql.Fill(selSQL1);
			    		
			    		while (templateresults.next()) {
			    			MPITemplate template = new MPITemplate();
			    			template.MPIHeaderID = templateresults.getString("MPIHeaderID");
			    			template.ReportTitle = templateresults.getString("ReportTitle");
			    			MPITemplateList.add(template);
			    			// The two lists are filled in step, so the index of a dialog row is
			    			// also the index of its template.
			    			MPITemplateDescriptionList.add(templateresults.getString("ReportTitle"));
			    		}
			    	}
			    	else {
		    			IsEnhancedMultiPoint = false;
		    		}
		    	}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			
			return "";
	    }
	    
		@Override
	    protected void onPostExecute(String result) {
			// Null means the background step threw, so no dialog is shown at all.
			if (result == null)
				return;
			
			// The odometer check comes first; choosing a template is only offered once an odometer
			// is recorded.
			if (IsOdometerNeeded) {
				PromptOdometer();
			}
			else if (IsEnhancedMultiPoint) {
		    	if (MPITemplateList.size() > 0) {
		    		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

				    adb.setItems(MPITemplateDescriptionList.toArray(new String[MPITemplateDescriptionList.size()]), 
							new DialogInterface.OnClickListener()
				    		{
						        public void onClick(DialogInterface d, int n) {
						        	// Index n picks the matching template because the two lists
						        	// were built in step.
						        	AddInspection(MPITemplateList.get(n).MPIHeaderID);
					            	
					            	d.dismiss();
						        }
				    		});
				    
				    adb.setNegativeButton("Cancel", null);
				    adb.setTitle("Inspection Type");
				    adb.show();
				}
				else {
					Toast.makeText(getActivity(), "You currently do not have any inspection templates.  " +
							"You can create new inspections in the Report Pro inspection designer.", 
							Toast.LENGTH_LONG).show();
				}
			} else {
    			UpgradeEnhancedMultipoint();
    		}
	    }
    }
    
    private void UpgradeEnhancedMultipoint() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Inspection");
		alert.setMessage("You must upgrade to the enhanced multipoint inspection in Report Pro > Customize > Customize M.P. Inspection.");
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
		}
		});

		alert.show();
    }
    
    private class FillInspectionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
        	try {
        		// A new list is created on each run; because the field is shared, overlapping
        		// loads can each replace it.
        		InspectionItemListTemp = new ArrayList<InspectionItem>();

        		SQLConnection sql = new SQLConnection(getActivity());
        		String selSQL = getResources().getString(R.string.sql_select_mpi_history);
				selSQL = String.format(selSQL, VehicleID);
				
				ResultSet results = sql.Fill(selSQL);
				
				while (results.next()) {
					InspectionItem item = new InspectionItem();
					
					item.MPIID = results.getString("MPIID");
					item.InspectionDate = results.getString("DateTimeStamp");
					item.GreenTotal = results.getInt("GreenTotal");
					item.YellowTotal = results.getInt("YellowTotal");
					item.RedTotal = results.getInt("RedTotal");
					item.NoneTotal = results.getInt("NoneTotal");
					item.Technician = results.getString("Technician");
					item.ReportTitle = results.getString("ReportTitle");
					item.InspectionStatus = results.getString("InspectionStatus");
					
					InspectionItemListTemp.add(item);
				}
        	}
        	catch (Exception ex) {
        		Log.d("","");
        		// Setting it to null keeps the old InspectionItemList, and the progress bar stays
        		// visible because onPostExecute skips the UI update.
        		InspectionItemListTemp = null;
			}
        	
        	return params[1];
        }

        @Override
        protected void onPostExecute(String result) {
            if (InspectionItemListTemp != null) {
            	InspectionItemList = InspectionItemListTemp;

            	// Skips the view work when the fragment has already been detached from its
            	// activity.
            	if (getActivity() != null) {
		        	InspectionProgressBar.setVisibility(View.GONE);
		            
		            InspectionItemAdapter adapter = new InspectionItemAdapter(getActivity(), R.layout.listview_item_inspection, 
		            			InspectionItemList.toArray(new InspectionItem[InspectionItemList.size()]));
		            // The list is looked up through the activity rather than the fragment's root
		            // view, and a missing view just leaves the list unbound.
		            list = (ListView) getActivity().findViewById(R.id.InspectionList);
		            
		            if (list != null) {
		                list.setAdapter(adapter);
		                list.setItemsCanFocus(false);
		                list.setClickable(true);
		                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        @Override
					        public void onItemClick(AdapterView<?> parent, final View view,
					            int position, long id) {
			            	
			            	// Ignores taps whose position lies beyond the current list.
			            	if ((InspectionItemList.size() - 1) >= position) {
			            		LoadMPIActivity(InspectionItemList.get(position).MPIID);
			            	}
					        }
		                });
		                
		                list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		                	// Stores the long-pressed position so that the Yes handler, which runs
		                	// later, deletes the same row.
		                	int SelectedItemPosition;
		                	
							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int pos, long id) {
								
								SelectedItemPosition = pos;
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Delete Inspection");
								builder.setMessage("Are you sure you want to delete this inspection?");
								builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										SQLConnection sql = new SQLConnection(getActivity());
										sql.ExecuteAsyncDelayed(String.format(getResources().getString(R.string.sql_delete_mpi), 
												InspectionItemList.get(SelectedItemPosition).MPIID));
										
						        		// The refill uses the serial executor, so it runs after
						        		// earlier tasks started with execute(); it does not wait
						        		// for the delete.
						        		FillInspectionDelayed();

										dialog.dismiss();
									}
								});
								
								builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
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
    
    private class UpdateMPIHeaderTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
        	try {
        		SQLConnection sql = new SQLConnection(getActivity());
        		// params[0] is the MPIID returned by MPIActivity. Failures are swallowed, and the
        		// list is still refilled afterward.
        		sql.Execute(String.format(getActivity().getResources().getString(R.string.sql_update_mpi_header), 
        				params[0]));
        	}
        	catch (Exception ex) {
			}
        	
			return "";
        }

        @Override
        protected void onPostExecute(String result) {
        	FillInspectionDelayed();
        }
    }
}
