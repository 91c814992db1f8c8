package com.norvatro.shopmanagementtasco;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WIPFragment extends Fragment {

    private RelativeLayout WIPSearchLayout;
    private EditText WIPSearchEditText;
    private ImageButton WIPSearchExitImageButton;
    private List<WIPItem> WIPItemList;
    private ListView list;
    private WIPItem SelectedOrder;
    private String SearchText; // Text entered into the Search Edit Text
    private String DisplayTech; // Technician
    private String SortBy; // Sort By
    private String TypesToDisplay; // String of valid order types to display (Approved JOBs, open JOBs, work complete JOBs, etc)

    // Sort by values offered in the display options
    private static final String[] SortByOptions = {"Customer", "Vehicle", "Order #", "Order Type", "Promised Date"};

    // String vars used when returning from starting a new work order/estimate and opening the Work Order screen
    private String RepairOrderID;
    private String Customer;
    private String CustID;
    private String VehicleID; // VehicleID of new work order/estimate
    private String Vehicle;

    // Overriden Method used to inflat the xml into the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wip, container, false);

        // Set fragment title
        getActivity().setTitle("Work In Progress");

        // Relative layout being displayed when openening search box
        WIPSearchLayout = (RelativeLayout) rootView.findViewById(R.id.WIPSearchLayout);

        // Corresponding edit text box
        WIPSearchEditText = (EditText) rootView.findViewById(R.id.WIPSearchEditText);

        // Exit/Clear search button
        WIPSearchExitImageButton = (ImageButton) rootView.findViewById(R.id.WIPSearchExitImageButton);

        // Bind event handler when hitting search button on keyboard
        WIPSearchEditText.setOnEditorActionListener( new EditAction());

        // Bind event handler when hitting exit search button
        WIPSearchExitImageButton.setOnClickListener(new ButtonClick());

        // Return the fully inflated view
        return rootView;
    }

    // Override method to fill list when returning from orders/estimates
    @Override
    public void onResume() {
        CloseClearSearch(false);
        FillWIP();
        super.onResume();
    }

    // Override the create method to set option menu to have functionality
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    // Specify which XML file to inflate when the options menu is called from the main activity
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main, menu);
    }

    // Action to perform when selecting an option in the Main Options Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_main_display:

                // Display display options
                LoadWIPDisplayTask task = new LoadWIPDisplayTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
                break;

            case R.id.menu_main_new_order:

                Intent intent = new Intent(getActivity(), StartOrderSearchActivity.class);
                startActivityForResult(intent, 1);

                break;

            case R.id.menu_main_refresh:

                ClearWIP();
                FillWIP();
                break;

            case R.id.menu_main_search:

                // Show the search box and give focus
                WIPSearchLayout.setVisibility(View.VISIBLE);
                WIPSearchEditText.requestFocus();

                // Open the keboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Function used to close/clear search box
    private void CloseClearSearch(boolean ReloadWIP) {

        // Hide layout
        WIPSearchLayout.setVisibility(View.GONE);

        // Clear text
        WIPSearchEditText.setText("");
        WIPSearchEditText.clearFocus();

        // Close the keyboard
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(WIPSearchEditText.getWindowToken(), 0);

        if (ReloadWIP)
            // Reload WIP items
            FillWIP();
    }

    // Clear Lists and show progress bar
    private void ClearWIP() {

        // Work in progress list
        list = (ListView) getActivity().findViewById(R.id.WIPList);

        ProgressBar mProgress = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
        mProgress.setVisibility(View.VISIBLE);
        list.setAdapter(null);
    }

    // Function that initiates task to fill WIP Items
    private void FillWIP() {

        // Save search text, escaping quotes for the SQL string literal
        SearchText = WIPSearchEditText.getText().toString().replace("'", "''");

        // Declare and assign shared preference display values
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        DisplayTech = settings.getString("WIPDisplayTechnician", "<All>");
        if (DisplayTech.equals("<All>"))
            DisplayTech = "";
        DisplayTech = DisplayTech.replace("'", "''");
        SortBy = settings.getString("WIPDisplaySortBy", "Order #");
        if (!Arrays.asList(SortByOptions).contains(SortBy))
            SortBy = "Order #";
        boolean IsApproved = settings.getBoolean("WIPDisplayApproved", true);
        boolean IsAssigned = settings.getBoolean("WIPDisplayAssigned", true);
        boolean IsEstimate = settings.getBoolean("WIPDisplayEstimate", true);
        boolean IsOpen = settings.getBoolean("WIPDisplayOpen", true);
        boolean IsReadyForWork = settings.getBoolean("WIPDisplayReadyForWork", true);
        boolean IsRevised = settings.getBoolean("WIPDisplayRevised", true);
        boolean IsWaitingForParts = settings.getBoolean("WIPDisplayWaitingForParts", true);
        boolean IsWorkComplete = settings.getBoolean("WIPDisplayWorkComplete", true);

        // Generate IN statement for query passed to task
        TypesToDisplay = "";

        // If nothing is checked, select all. Otherwise build in statement with only chekced items
        if (!IsApproved && !IsAssigned && !IsEstimate && !IsOpen && !IsReadyForWork && !IsRevised && !IsWaitingForParts && !IsWorkComplete)
            TypesToDisplay = "10, 20, 30, 40, 50, 60, 70, 80";
        else {
        if (IsApproved)
            TypesToDisplay += "30,";
        if (IsAssigned)
            TypesToDisplay += "60,";
        if (IsEstimate)
            TypesToDisplay += "20,";
        if (IsOpen)
            TypesToDisplay += "10,";
        if (IsReadyForWork)
            TypesToDisplay += "50,";
        if (IsRevised)
            TypesToDisplay += "70,";
        if (IsWaitingForParts)
            TypesToDisplay += "40,";
        if (IsWorkComplete)
            TypesToDisplay += "80,";
        TypesToDisplay += "-1";
        }

        // Execute new task to fill WIP items
        FillWIPTask fill = new FillWIPTask();
        fill.execute( "", "");

    }

    // Function that checks for lock, then opens order if clear
    private void CheckLockAndOpenWorkOrder(WIPItem order)
    {

        // Assign selected order
        SelectedOrder = order;

        // Check lock
        OpenWorkOrderTask t = new OpenWorkOrderTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    // Open the order selected
    private void OpenWorkOrder() {
        Bundle bundle = new Bundle();
        bundle.putString("RepairOrderID", SelectedOrder.RepairOrderID);
        bundle.putString("CustID", SelectedOrder.CustID);
        bundle.putString("VehicleID", SelectedOrder.VehicleID);
        bundle.putString("Customer", SelectedOrder.Customer);
        bundle.putString("Vehicle", SelectedOrder.Vehicle);
        bundle.putString("WorkOrder", SelectedOrder.WorkOrder);
        bundle.putString("Type", SelectedOrder.Type);
        // Create new intent for the work order activity
        Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
        // Including Values from this activity
        intent.putExtras(bundle);
        startActivity(intent);
    }

    class ButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(v==WIPSearchExitImageButton){

                // Close the search box and clear search text
                CloseClearSearch(true);
            }
        }
    }

    // EditAction class for when you search with keyboard search icon
    class EditAction implements TextView.OnEditorActionListener{

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH){

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

                // Toggle the keyboard away
                inputManager.toggleSoftInput(0, 0);

                // Fill wip
                FillWIP();
                handled = true;
            }
            return handled;
        }
    }

    // Start order task
    private class StartEstimate extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // a failed insert must not open the previous estimate
            RepairOrderID = null;
            try {
                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet results = sql.Fill(params[0]);
                if (results.next()) {
                    RepairOrderID = results.getString("RepairOrderID");
                    VehicleID = results.getString("VehicleID");
                }

            } catch (Exception e) {
                Log.d("", "");
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // If an order is created and the screen is still shown
            if (getActivity() != null && RepairOrderID != null && !RepairOrderID.equals("")) {

                // Create bundle to send values to work order activity
                Bundle bundle = new Bundle();
                bundle.putString("RepairOrderID", RepairOrderID);
                bundle.putString("CustID", CustID);
                bundle.putString("VehicleID", VehicleID);
                bundle.putString("Customer", Customer);
                bundle.putString("Vehicle", Vehicle);
                bundle.putString("WorkOrder", RepairOrderID);
                bundle.putString("Type", "EST");
                // Create new intent for the work order activity
                Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
                // Including Values from this activity
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    // Open Work Order task
    private class OpenWorkOrderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String LockedByComputer = "";

            try {
                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = "  SELECT ISNULL(ComputerName, '') AS ComputerName FROM SM.Lock WHERE RepairOrderID =  " + SelectedOrder.RepairOrderID;

                ResultSet results = sql.Fill(selSQL);

                if (results.next()) {
                    LockedByComputer = results.getString("ComputerName");
                }

            } catch (Exception e) {
            }

            return LockedByComputer;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals(""))
                OpenWorkOrder();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Locked Record");
                builder.setMessage("This record is currently locked by another user, are you sure you want to proceed? (Not recommended)");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        OpenWorkOrder();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

    // Async task used to grid load items
    public class FillWIPTask extends AsyncTask<String, Void, String> {

        // each fill its own list: the next fill may start while this one's post-execute reads it
        private List<WIPItem> WIPItemListTemp;

        @Override
        protected String doInBackground(String... params) {

            WIPItemListTemp = new ArrayList<WIPItem>();

            try {
                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_wip), SearchText, TypesToDisplay, DisplayTech, SortBy));

                while (results.next()) {
                    WIPItem item = new WIPItem();

                    // Assign values to object
                    item.Customer = results.getString("Customer");
                    item.Vehicle = results.getString("Vehicle");
                    item.WorkOrder = results.getString("WorkOrder");
                    item.CustID = results.getString("CustID");
                    item.VehicleID = results.getString("VehicleID");
                    item.RepairOrderID = results.getString("RepairOrderID");
                    item.License = results.getString("License");
                    item.UnitNo = results.getString("UnitNo");
                    item.Status = results.getString("Status");
                    item.Promised = results.getTimestamp("Promised");
                    item.Type = results.getString("Type");
                    item.ImageUnique = results.getString("ImageUnique");

                    // Assign object to items object array
                    WIPItemListTemp.add(item);
                }
            } catch (Exception e) {
                // a failed reload keeps the orders already shown (SQLConnection shows the error)
                if (WIPItemList != null)
                    WIPItemListTemp = WIPItemList;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Assign temp to list
            if (WIPItemListTemp != null) {
                WIPItemList = WIPItemListTemp;

                // Bind list to the activity
                if (getActivity() != null) {

                    WIPItemAdapter adapter = new WIPItemAdapter(getActivity(), R.layout.listview_item_wip, WIPItemList.toArray(new WIPItem[WIPItemList.size()]));
                    list = (ListView) getActivity().findViewById(R.id.WIPList);

                    // Hide Progress Bar
                    ProgressBar mProgress = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
                    mProgress.setVisibility(View.GONE);

                    // List view in the fragment
                    int currentPosition = list.getFirstVisiblePosition();
                    list.setAdapter(adapter);
                    list.setSelection(currentPosition);

                    // Add a click listener to the list view that opens a work order on click
                    list.setClickable(true);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Make sure the item that is being clicked exists
                            if (WIPItemList.size() - 1 >= position) {

                                // Get the selected item
                                SelectedOrder = WIPItemList.get(position);

                                // Open the work order
                                CheckLockAndOpenWorkOrder(SelectedOrder);
                            }
                        }
                    });

                }
            }
        }
    }

    // Async task used to load technician and other wip display preferences from database
    private class LoadWIPDisplayTask extends AsyncTask<String, Void, String> {

        ArrayList<String> TechnicianList;

        @Override
        protected String doInBackground(String... params) {

            try {
                TechnicianList = new ArrayList<String>();
                TechnicianList.add("<All>");

                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet results = sql.Fill(getActivity().getResources().getString(R.string.sql_select_technicians));

                while (results.next()) {
                    TechnicianList.add(results.getString("Technician"));
                }

            } catch (Exception e) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (getActivity() != null) {
                if (TechnicianList != null)
                    ShowDisplayOptions(TechnicianList);
            }
        }
    }

    // Function used to display options specified and set preference
    private void ShowDisplayOptions(final ArrayList<String> TechnicianList)
    {
        // Display the display options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Pass null as the parent view because its going in the dialog layout
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_wip_display_options, null);
        Typeface font = Typeface.createFromAsset( getActivity().getAssets(), "fonts/roboto-light.ttf" );

        // Call applyfonts method to set custom font to act items in the dialog layout
        Utilities.applyFonts(view, font);

        builder.setView(view);

        // Assign controls to local variables
        final CheckBox ApprovedCheckBox = (CheckBox) view.findViewById(R.id.ApprovedCheckBox);
        final CheckBox AssignedCheckBox = (CheckBox) view.findViewById(R.id.AssignedCheckBox);
        final CheckBox EstimateCheckBox = (CheckBox) view.findViewById(R.id.EstimateCheckBox);
        final CheckBox OpenCheckBox = (CheckBox) view.findViewById(R.id.OpenCheckBox);
        final CheckBox ReadyForWorkCheckBox = (CheckBox) view.findViewById(R.id.ReadyForWorkCheckBox);
        final CheckBox RevisedCheckBox = (CheckBox) view.findViewById(R.id.RevisedCheckBox);
        final CheckBox WaitingForPartsCheckBox = (CheckBox) view.findViewById(R.id.WaitingForPartsCheckBox);
        final CheckBox WorkCompleteCheckBox = (CheckBox) view.findViewById(R.id.WorkCompleteCheckBox);
        final EditText TechnicianEditText = (EditText) view.findViewById(R.id.TechnicianEditText);
        final EditText SortByEditText = (EditText) view.findViewById(R.id.SortByEditText);

        // Declare a new Array String for sort by values
        final String[] SortByValues = SortByOptions;

        // Assign event handlers to the edit text boxes
        TechnicianEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //create dialog in list view
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                //Insert array in list
                adb.setItems(TechnicianList.toArray(new String[TechnicianList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        TechnicianEditText.setText(TechnicianList.get(n));
                        dialog.dismiss();
                    }
                });
                adb.setNegativeButton("Cancel", null);
                adb.setTitle("Technician");
                adb.show();

            }
        });

        SortByEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //create dialog in list view
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                //Insert array in list
                adb.setItems(SortByValues, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        SortByEditText.setText(SortByValues[n]);
                        dialog.dismiss();
                    }
                });
                adb.setNegativeButton("Cancel", null);
                adb.setTitle("Sort By");
                adb.show();

            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

                // Assign check box values to shared preferences object
                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putBoolean("WIPDisplayApproved", ApprovedCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayAssigned", AssignedCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayEstimate", EstimateCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayOpen", OpenCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayReadyForWork", ReadyForWorkCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayRevised", RevisedCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayWaitingForParts", WaitingForPartsCheckBox.isChecked());
                prefEditor.putBoolean("WIPDisplayWorkComplete", WorkCompleteCheckBox.isChecked());
                prefEditor.putString("WIPDisplayTechnician", TechnicianEditText.getText().toString());
                prefEditor.putString("WIPDisplaySortBy", SortByEditText.getText().toString());

                prefEditor.commit();

                // Reload WIP fragment
                ClearWIP();
                FillWIP();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        // Restore Prefs
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        ApprovedCheckBox.setChecked(settings.getBoolean("WIPDisplayApproved", true));
        AssignedCheckBox.setChecked(settings.getBoolean("WIPDisplayAssigned", true));
        EstimateCheckBox.setChecked(settings.getBoolean("WIPDisplayEstimate", true));
        OpenCheckBox.setChecked(settings.getBoolean("WIPDisplayOpen", true));
        ReadyForWorkCheckBox.setChecked(settings.getBoolean("WIPDisplayReadyForWork", true));
        RevisedCheckBox.setChecked(settings.getBoolean("WIPDisplayRevised", true));
        WaitingForPartsCheckBox.setChecked(settings.getBoolean("WIPDisplayWaitingForParts", true));
        WorkCompleteCheckBox.setChecked(settings.getBoolean("WIPDisplayWorkComplete", true));
        TechnicianEditText.setText(settings.getString("WIPDisplayTechnician", "<All>"));
        SortByEditText.setText(settings.getString("WIPDisplaySortBy", "Order #"));

        // display the dialog
        dialog.show();
    }

    // Overridden function to take data that is returned from other activities
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 1) {

            // Make sure the request was successful
            if (resultCode == getActivity().RESULT_OK) {

                // Read the selected customer and vehicle
                CustID = data.getStringExtra("CustID");
                VehicleID = data.getStringExtra("VehicleID");
                Customer = data.getStringExtra("Customer");
                Vehicle = data.getStringExtra("Vehicle");

                // Request a new work order
                StartEstimate startEstimateTask = new StartEstimate();

                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                startEstimateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(getResources().getString(R.string.sql_insert_estimate), CustID, VehicleID) );
            }

        }
    }


}
