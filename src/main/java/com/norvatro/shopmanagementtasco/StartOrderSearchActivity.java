/*
 * Lets the user find a customer and vehicle by customer name, license or VIN, typed or scanned
 * from a barcode, and hands the chosen pair back to the calling activity as its result. A search
 * builds SQL from a string resource and runs it in SearchTask off the UI thread. The rows are
 * shown through StartOrderSearchItemAdapter, and tapping one copies its IDs into the single
 * StartOrder holder. The Start button, or a lone VIN match, then returns those values. The menu
 * can instead insert a new customer and then a new vehicle, chaining InsertCustomerTask into
 * InsertVehicleTask before returning. The chosen search type is kept in shared preferences between
 * visits.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class StartOrderSearchActivity extends Activity {
    ProgressBar pb;

    Button ScanVinButton;
    Button StartOrderButton;
    ListView StartOrderSearchListView;
    ImageButton SearchButton;
    EditText SearchEditText;
    Spinner SearchSpinner;
    private Typeface font;
    String SearchSQL;
    /**
     * Index of the tapped row in StartOrderSearchItemList, or -1 when no row is chosen.
     * ResetSearch sets it back to -1, and onPrepareOptionsMenu shows the new-vehicle item only
     * when it is not -1.
     */
    int SelectedIndex = -1;
    List<StartOrderSearchItem> StartOrderSearchItemList;
    /**
     * SearchTask fills this on the background thread, and only onPostExecute moves it into
     * StartOrderSearchItemList. A null value marks a failed query.
     */
    List<StartOrderSearchItem> StartOrderSearchItemListTemp;
    /**
     * Holds the IDs and labels that StartOrder() puts into the result intent. Row taps, the VIN
     * auto-start and both insert tasks all write into this one instance.
     */
    StartOrderItem StartOrder = new StartOrderItem();

    Activity activity;

    // STRING CONSTANTS
    final String SEARCH_OPTION_VIN = "Search By VIN";
    /**
     * These texts are compared with the spinner's selected item, so they must match the spinner
     * entries exactly. The same text is what SaveSelection stores and LoadSelection looks up.
     */
    final String SEARCH_OPTION_LICENSE = "Search By License";
    final String SEARCH_OPTION_CUSTOMER_NAME = "Search By Customer Name";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_order_search);

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);
        setTitle(getTitle());

        // HOOKUP UI
        SearchEditText = (EditText) findViewById(R.id.StartOrderSearchEditText);
        SearchSpinner = (Spinner) findViewById(R.id.StartOrderSearchSpinner);
        SearchButton = (ImageButton) findViewById(R.id.StartOrderSearchButton);
        ScanVinButton = (Button) findViewById(R.id.StartOrderScanVINButton);
        StartOrderButton = (Button) findViewById(R.id.StartOrderStartButton);
        pb = (ProgressBar) findViewById(R.id.searchprogressBar);
        StartOrderSearchListView = (ListView) findViewById(R.id.StartOrderSearchListView);

        //SETUP EVENT HANDLERS
        SearchEditText.setOnEditorActionListener(new EditAction());
        SearchSpinner.setOnItemSelectedListener(new SpinnerSelection());
        SearchButton.setOnClickListener(new ButtonClick());
        ScanVinButton.setOnClickListener(new ButtonClick());
        StartOrderButton.setOnClickListener(new ButtonClick());
        // LoadSelection and the tasks read activity, so it must be assigned before LoadSelection
        // runs at the end of onCreate.
        activity = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        LoadSelection();
    }

    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        // Spans the whole title with the Roboto Light typeface used for the content views and sets
        // it on the action bar. onCreate calls setTitle(getTitle()) only after font is loaded, so
        // the span has a typeface.
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like back and sets no result here; only StartOrder() sets
                // RESULT_OK.
                onBackPressed();
                break;
            case R.id.action_start_order_new_customer:
                NewCustomer();
                break;
            case R.id.action_start_order_new_vehicle:
                NewVehicle();
                break;
        }
        // Returns true for every id, including ones not listed, so every item counts as handled.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The 'menu' param is already populated with what was returned from onCreateOptionsMenu

        // Hide the new vehicle if not selected
        if (SelectedIndex == -1){
            menu.findItem(R.id.action_start_order_new_vehicle).setVisible(false);
        }else{
            menu.findItem(R.id.action_start_order_new_vehicle).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_order, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the one ButtonClick passes when it starts the barcode scanner.
            case 0:
                if (resultCode == RESULT_OK) {
                    // The scanned text goes through Utilities.ValidateVIN, is put in the search
                    // box and is searched at once. A scan that does not return RESULT_OK changes
                    // nothing.
                    String VinResult = data.getStringExtra("SCAN_RESULT");
                    VinResult = Utilities.ValidateVIN(VinResult);
                    SearchEditText.setText(VinResult);
                    PerformSearch();
                }
                break;
        }
    }

    /**
     * Its fields start empty, so any value not yet set is returned to the caller as an empty
     * string.
     */
    private class StartOrderItem {
        String CustID = "";
        String VehicleID = "";
        String Customer = "";
        String YMM = "";
    }

    /**
     * Clears the old results, then fills the resource SQL for the chosen search type with the
     * typed text. Empty text stops after the reset and does not save the selection. Example: a
     * customer name of O'Neil is formatted in as O''Neil.
     */
    private void PerformSearch() {
        ResetSearch();
        SearchSQL = "";
        String SearchType = SearchSpinner.getSelectedItem().toString();
        String SearchText = SearchEditText.getText().toString();

        if (!SearchText.equals("")) {
            // Escape quotes so the text stays a literal inside the SQL template
            String SafeSearchText = SearchText.replace("'", "''");
            if (SearchType.equals(SEARCH_OPTION_CUSTOMER_NAME)) {
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_cust_name), SafeSearchText);
            } else if (SearchType.equals(SEARCH_OPTION_LICENSE)) {
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_license), SafeSearchText);
            } else if (SearchType.equals(SEARCH_OPTION_VIN)) {
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_vin), SafeSearchText);
            }

            // A spinner value that matches none of the three options leaves SearchSQL empty, so no
            // task starts, but the selection is still saved.
            if (!SearchSQL.equals("")) {
                pb.setVisibility(View.VISIBLE);
                SearchTask task = new SearchTask();
                // SearchTask returns params[1], so at least two parameters must be passed.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
            }
            SaveSelection();
        }
    }

    /**
     * Drops the selection and the shown list and disables Start, so a row from an earlier search
     * cannot be started after the type or text changes. The menu is then refreshed, which hides
     * the new-vehicle item.
     */
    private void ResetSearch() {
        SelectedIndex = -1;
        StartOrderSearchListView.setAdapter(null);
        StartOrderButton.setEnabled(false);
        invalidateOptionsMenu();
    }


    /**
     * Ends the activity with RESULT_OK and the four StartOrder values as extras. The YMM text goes
     * out under the key Vehicle.
     */
    private void StartOrder() {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("CustID", StartOrder.CustID);
        returnIntent.putExtra("VehicleID", StartOrder.VehicleID);
        returnIntent.putExtra("Customer", StartOrder.Customer);
        returnIntent.putExtra("Vehicle", StartOrder.YMM);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Restores the search type saved by SaveSelection and defaults to customer name the first
     * time. Any exception is ignored, which leaves the spinner's current selection in place.
     */
    private void LoadSelection() {
        try {
            SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
            ArrayAdapter SearchSelectionAdapter = (ArrayAdapter) SearchSpinner.getAdapter();
            SearchSpinner.setSelection(SearchSelectionAdapter.getPosition(settings.getString("SearchSelection", SEARCH_OPTION_CUSTOMER_NAME)));
        } catch (Exception ex) {
        }
    }

    private void SaveSelection() {
        SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString("SearchSelection", SearchSpinner.getSelectedItem().toString());
        // commit() writes synchronously. The stored value is the spinner's display text, which
        // LoadSelection finds again by its position in the adapter.
        prefEditor.commit();
    }

    /**
     * Starts the insert chain. InsertCustomerTask creates a customer and, on success, calls
     * NewVehicle, which inserts a vehicle for that customer and then returns both. The URLExecute
     * action runs right away, without waiting for the task.
     */
    private void NewCustomer() {
        InsertCustomerTask task = new InsertCustomerTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        URLExecute action = new URLExecute(activity);
        action.MobileAction(URLExecute.MOBILE_ACTION_NEW_CUSTOMER);

    }
    /**
     * Called from the menu, this uses the CustID of the tapped row. Called from
     * InsertCustomerTask, it uses the newly inserted CustID.
     */
    private void NewVehicle() {
        InsertVehicleTask task = new InsertVehicleTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        URLExecute action = new URLExecute(activity);
        action.MobileAction(URLExecute.MOBILE_ACTION_NEW_VEHICLE);
    }

    //region ASyncTasks
    private class InsertVehicleTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);
                String selSQL = getResources().getString(R.string.sql_insert_vehicle);
                // The customer ID is formatted into the insert SQL, so the new vehicle belongs to
                // whatever StartOrder.CustID holds at this moment.
                selSQL = String.format(selSQL, StartOrder.CustID);
                ResultSet results = sql.Fill(selSQL);
                // If the insert returns no row, VehicleID keeps its earlier value and the order
                // still starts.
                if (results.next()) {
                    String VehicleID = results.getString("VehicleID");
                    StartOrder.VehicleID = VehicleID;
                }
            } catch (Exception ex) {
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // the vehicle was not added (SQLConnection shows the error): no order
            if (result == null) {
                return;
            }
            StartOrder.YMM = "NEW VEHICLE";

            StartOrder();
        }
    }

    private class InsertCustomerTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);
                String selSQL = getResources().getString(R.string.sql_insert_customer);
                ResultSet results = sql.Fill(selSQL);
                // Without a returned row, CustID keeps its previous value and the chained vehicle
                // insert uses that ID.
                if (results.next()) {
                    String CustID = results.getString("CustID");
                    StartOrder.CustID = CustID;
                }
            } catch (Exception ex) {
                return null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // the customer was not added (SQLConnection shows the error): no vehicle, no order
            if (result == null) {
                return;
            }
            StartOrder.Customer = "NEW CUSTOMER";

            // The vehicle insert starts only after the customer insert has finished, so the new
            // CustID is already in StartOrder when InsertVehicleTask formats its SQL.
            NewVehicle();
        }
    }

    private class SearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // A new list is built on each run. The list the UI reads is replaced only in
            // onPostExecute.
            StartOrderSearchItemListTemp = new ArrayList<>();
            try {
                SQLConnection sql = new SQLConnection(getApplication());
                ResultSet results = sql.Fill(SearchSQL);
                // Each row becomes one item. VehicleIDunique is the value later returned as
                // VehicleID, while VehicleID is only checked against -1 to find rows that have no
                // vehicle.
                while (results.next()) {
                    StartOrderSearchItem item = new StartOrderSearchItem();
                    item.CustID = results.getString("CustID");
                    item.VehicleIDunique = results.getString("VehicleIDunique");
                    item.VehicleID = results.getString("VehicleID");
                    item.CustomerName = results.getString("CustomerName");
                    item.Address = results.getString("Address");
                    item.YMM = results.getString("YMM");
                    item.License = results.getString("License");
                    item.Vin = results.getString("Vin");
                    StartOrderSearchItemListTemp.add(item);
                }
            } catch (Exception ex) {
                Log.d("", "");
                // a failed search shows no list, not an empty or partial one
                StartOrderSearchItemListTemp = null;
            }
            // onPostExecute ignores this returned value.
            return params[1];
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress bar is hidden on failure too. A null list leaves the adapter that
            // ResetSearch cleared, so nothing is shown.
            pb.setVisibility(View.GONE);
            if (StartOrderSearchItemListTemp != null) {
                StartOrderSearchItemList = StartOrderSearchItemListTemp;
                StartOrderSearchItemAdapter adapter = new StartOrderSearchItemAdapter(activity, R.layout.listview_item_start_order_search, StartOrderSearchItemList.toArray(new StartOrderSearchItem[StartOrderSearchItemList.size()]));
                StartOrderSearchListView.setAdapter(adapter);
                StartOrderSearchListView.setClickable(true);
                StartOrderSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Only positions inside the current list are taken.
                        if (StartOrderSearchItemList.size()-1 >= position){
                            SelectedIndex = position;
                            invalidateOptionsMenu();
                            StartOrder.CustID = StartOrderSearchItemList.get(SelectedIndex).CustID;
                            // The unique vehicle ID, not VehicleID, is what goes into the result.
                            StartOrder.VehicleID = StartOrderSearchItemList.get(SelectedIndex).VehicleIDunique;
                            StartOrder.Customer = StartOrderSearchItemList.get(SelectedIndex).CustomerName;
                            StartOrder.YMM = StartOrderSearchItemList.get(SelectedIndex).YMM;
                            v.setSelected(true);

                            // A row with VehicleID -1 is a customer without a vehicle. Tapping it
                            // sets SelectedIndex and shows the new-vehicle menu item, but Start
                            // stays disabled.
                            if (!StartOrderSearchItemList.get(position).VehicleID.equals("-1")){
                                StartOrderButton.setEnabled(true);
                            }else{
                                StartOrderButton.setEnabled(false);
                            }

                        }

                    }
                });
                // If only one item & we searched by VIN, then AUTO START THE ORDER
                if (StartOrderSearchItemList.size() == 1 && SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN)) {
                    StartOrder.CustID = StartOrderSearchItemList.get(0).CustID;
                    StartOrder.VehicleID = StartOrderSearchItemList.get(0).VehicleIDunique;
                    StartOrder.Customer = StartOrderSearchItemList.get(0).CustomerName;
                    StartOrder.YMM = StartOrderSearchItemList.get(0).YMM;
                    StartOrder();
                }
            }
        }
    }
    //endregion


    class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener serves all three buttons, told apart by reference.
            if (v == ScanVinButton) {
                // The results are cleared first, so a cancelled scan leaves no earlier selection
                // behind. The scan result comes back in onActivityResult under request code 0.
                ResetSearch();
                Intent intent = new Intent(activity, ZBarScannerActivity.class);
                startActivityForResult(intent, 0);
                URLExecute action = new URLExecute(activity);
                action.MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);

            } else if (v == SearchButton) {
                PerformSearch();
            } else if (v == StartOrderButton) {
                // finish() inside StartOrder() does not return early, so the URLExecute action
                // after it still runs.
                StartOrder();
                URLExecute action = new URLExecute(activity);
                action.MobileAction(URLExecute.MOBILE_ACTION_NEW_ESTIMATE);
            }
        }
    }

    class EditAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    // toggleSoftInput flips the keyboard state; here it hides the keyboard that
                    // was open for typing.
                    InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, 0);
                    PerformSearch();
                    handled = true;
                    break;
            }
            // Other actions return false, so the default handling still applies to them.
            return handled;
        }
    }

    class SpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // The scan button is shown only for VIN search. Any change of type also clears the
            // results, since they came from a different query.
            if (SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN)) {
                ScanVinButton.setVisibility(View.VISIBLE);
            } else {
                ScanVinButton.setVisibility(View.GONE);
            }
            ResetSearch();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
