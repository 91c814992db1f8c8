/*
 * Shows one repair order's header fields and its line-item list, loading both from the database on
 * background tasks each time the fragment resumes. The order and vehicle IDs come from the hosting
 * activity's intent extras. FillOrderDetailsTask fills the shared Order object and the odometer,
 * promised, service writer and technician fields, while FillOrderTask rebuilds the list adapter
 * and attaches its tap and long-press handlers. Menu actions and field taps open dialogs that
 * write changes back through formatted SQL templates and then often reload the list. The
 * ThreadComplete flag ties the odometer save in onStop to a successful details load.
 */
package com.norvatro.shopmanagementtasco;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment whose hosting activity's intent must carry RepairOrderID and VehicleID extras; most
 * database work runs on AsyncTask subclasses whose onPostExecute methods update the views bound in
 * onCreateView.
 */
public class OrderFragment extends Fragment
{
    /**
     * Line items from the latest FillOrderTask run, replaced as a whole on each load; the list's
     * click handlers index into it by position, so it has to match the adapter's contents.
     */
    private List<OrderItem> OrderItemList;

    private ListView OrderList;
    private ProgressBar OrderProgressBar;

    /**
     * Filled in parallel by AddCannedJobTask, so index i in both lists refers to the same job;
     * multiSelectJobs holds the job dialog's checked state at the same indexes.
     */
    private ArrayList<CannedJob> CannedJobList;
    private ArrayList<String> CannedJobDescList;
    private boolean[] multiSelectJobs;

    /**
     * Header values shared by several paths: FillOrderDetailsTask writes them, PrintLubeSticker
     * sets OdometerIn for the print SQL, and the employee picker sets ServiceWriterID and
     * TechnicianID.
     */
    private OrderDetail Order = new OrderDetail();
    /**
     * Filled by PrintLubeStickerTask from SharedSettings rows; a value from an earlier load stays
     * in place if a later query returns no row for that key.
     */
    private LubeStickerSettings LubeSettings = new LubeStickerSettings();

    /**
     * Both are read from the intent extras in onCreateView and inserted into SQL templates;
     * RepairOrderID is also handed to the signature screen.
     */
    private String RepairOrderID;
    private String VehicleID;

    private EditText OrderOdometerInEditText;
    private EditText OrderOdometerOutEditText;
    private EditText OrderPromisedEditText;
    private EditText OrderSvcWriterEditText;
    private EditText OrderTechEditText;

    /**
     * Picker data built by SetServiceWriterTask as parallel lists, so a dialog index selects the
     * same entry in both; index 0 is always the "<None>" entry.
     */
    private ArrayList<String> EmployeeDescList;
    private ArrayList<Employee> EmployeeList;
    /**
     * Tags passed as the first parameter to SetServiceWriterTask and returned as its result, so
     * onPostExecute knows which title, query columns and update to use.
     */
    private static String SET_SERVICE_WRITER = "0";
    private static String SET_TECH = "1";

    /**
     * Whether or not this fragment is currently active
     */
    private boolean IsFragmentVisible = false;
    /**
     * Set to false before each details load and to true only when that load ends without an
     * exception; UpdateOrderInfo saves odometers only while it is true, so fields that were never
     * filled are not written back as zero.
     */
    private boolean ThreadComplete = false;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public OrderFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_order, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);

        // The intent must carry extras: getExtras returns null without them, and the getString
        // calls below would then throw.
        Bundle bundle = this.getActivity().getIntent().getExtras();
        RepairOrderID = bundle.getString("RepairOrderID");
        VehicleID = bundle.getString("VehicleID");

        OrderProgressBar = (ProgressBar)rootView.findViewById(R.id.OrderProgressBar);
        OrderList = (ListView)rootView.findViewById(R.id.OrderList);
        OrderOdometerInEditText = (EditText)rootView.findViewById(R.id.OrderOdometerInEditText);
        OrderOdometerOutEditText = (EditText)rootView.findViewById(R.id.OrderOdometerOutEditText);
        OrderPromisedEditText = (EditText)rootView.findViewById(R.id.OrderPromisedEditText);
        OrderSvcWriterEditText = (EditText)rootView.findViewById(R.id.OrderSvcWriterEditText);
        // Each field gets its own EditTextClick; its onClick compares the clicked view with these
        // fields to choose which picker dialog to open.
        OrderPromisedEditText.setOnClickListener(new EditTextClick());
        OrderSvcWriterEditText.setOnClickListener(new EditTextClick());
        OrderTechEditText = (EditText)rootView.findViewById(R.id.OrderTechEditText);
        OrderTechEditText.setOnClickListener(new EditTextClick());
        // A lone "0" is cleared when the field gains focus, so the user can type a mileage without
        // deleting it first; "0" becomes empty, while "10" or any other text is left as is.
        OrderOdometerInEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    if (OrderOdometerInEditText.getText().toString().equals("0"))
                        OrderOdometerInEditText.setText("");
            }
        });
        // Same clearing of a lone "0" for the odometer-out field.
        OrderOdometerOutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                    if (OrderOdometerOutEditText.getText().toString().equals("0"))
                        OrderOdometerOutEditText.setText("");
            }
        });

        return rootView;
    }

    /**
     * Reloads details and line items on every resume, so changes made in the part, labor, note or
     * signature screens appear on return.
     */
    @Override
    public void onResume()
    {
        FillOrderAll();

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        IsFragmentVisible = isVisibleToUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which inflates the work order menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.work_order, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The result of the super call is returned for every item, handled or not.
        switch (item.getItemId())
        {
            case R.id.action_add:
                // Starts the canned-job query; its multi-choice dialog appears later, when the
                // task finishes. The MobileAction call runs right away, before any choice is made.
                AddCannedJob(getResources().getString(R.string.sql_select_canned_jobs_all));
                new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_CANNED_JOB);
                break;
            case R.id.action_refresh:
                // Showing the progress bar and removing the adapter first makes the reload
                // visible; FillOrder then installs a new adapter.
                ClearOrder();
                FillOrder();
                break;
            case R.id.action_print:
                DisplayPrintSelection();
                break;
            case R.id.action_capture_sig:
                Intent intent = new Intent(getActivity(), SignatureActivity.class);
                Bundle extras = new Bundle();
                extras.putString("RepairOrderID", RepairOrderID);
                intent.putExtras(extras);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Saves odometer values after super.onStop, and only if the last details load succeeded.
        UpdateOrderInfo();
    }

    /**
     * Both loads start on the thread pool at the same time, so details and line items can finish
     * in either order.
     */
    private void FillOrderAll()
    {
        FillOrderDetails();
        FillOrder();
    }

    private void FillOrderDetails()
    {
        ThreadComplete = false;
        FillOrderDetailsTask fill = new FillOrderDetailsTask();
        // The two empty parameters matter because doInBackground returns params[1]: a non-null
        // result is how onPostExecute recognizes success.
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Variant that uses execute(), which runs on AsyncTask's default serial executor, so it waits
     * behind other tasks started with execute() instead of starting at once.
     */
    private void FillOrderDetailsDelayed()
    {
        ThreadComplete = false;
        FillOrderDetailsTask fill = new FillOrderDetailsTask();
        fill.execute("", "");
    }

    private void FillOrder()
    {
        FillOrderTask fill = new FillOrderTask();
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * The progress bar shows until a FillOrderTask finishes and hides it, which happens only while
     * the activity is still attached.
     */
    private void ClearOrder()
    {
        OrderProgressBar.setVisibility(View.VISIBLE);
        OrderList.setAdapter(null);
    }

    /**
     * Queued with execute() on the serial executor, so this reload runs after any earlier task
     * started the same way, such as AddCannedJobTask.
     */
    private void FillOrderDelayed()
    {
        FillOrderTask fill = new FillOrderTask();
        fill.execute("", "");
    }

    /**
     * The select statement travels as params[0]; the second parameter is not read by
     * AddCannedJobTask.
     */
    private void AddCannedJob(String AddCannedJobSQL)
    {
        AddCannedJobTask task = new AddCannedJobTask();
        task.execute(AddCannedJobSQL, "");
    }

    /**
     * Runs one statement on the thread pool; ExecuteSqlThenRefreshTask reloads the list afterward
     * whether the statement succeeded or threw.
     */
    private void ExecuteSqlThenRefresh(String sqltext)
    {
        ExecuteSqlThenRefreshTask t = new ExecuteSqlThenRefreshTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqltext, "");
    }

    /**
     * Writes both odometers in one update, only after a successful details load, and skips the
     * update entirely if either field is not a number. Example: "12,345" is rejected by
     * BigDecimal, so nothing is written; an empty field is written as 0.
     */
    private void UpdateOrderInfo()
    {
        if (ThreadComplete)
        {
            String mOdometerIn = toNumericText(OrderOdometerInEditText.getText().toString());
            String mOdometerOut = toNumericText(OrderOdometerOutEditText.getText().toString());
            if (mOdometerIn == null || mOdometerOut == null)
                return;

            SQLConnection sql = new SQLConnection(getActivity());
            // %1$s takes the order ID and %2$s and %3$s the normalized mileages; String.format
            // leaves the {LocationID} token unchanged because braces are not format syntax.
            String insSQL = "update SrHeader set MileageIn = %2$s, MileageOut = %3$s where SrOrderId = %1$s AND LocationID = {LocationID}";
            insSQL = String.format(insSQL, RepairOrderID, mOdometerIn, mOdometerOut);
            sql.ExecuteAsync(insSQL);
        }
    }

    /**
     * Returns the trimmed text in a plain numeric form for insertion into SQL without quotes:
     * blank text gives "0", valid decimals go through BigDecimal.toPlainString, and anything else
     * gives null. Example: " 45210 " becomes "45210", "1.5e3" becomes "1500", "abc" becomes null.
     */
    private static String toNumericText(String text)
    {
        String trimmed = text.trim();
        if (trimmed.equals(""))
            return "0";
        try { return new BigDecimal(trimmed).toPlainString(); }
        catch (NumberFormatException e) { return null; }
    }

    private void PrintLubeSticker()
    {
        // The raw field text is copied into Order.OdometerIn because PrintLubeStickerTask's print
        // SQL reads it from there; blank, "0" or non-numeric text stops here with a toast.
        Order.OdometerIn = OrderOdometerInEditText.getText().toString();
        if (Order.OdometerIn.equals("") || Order.OdometerIn.equals("0") || toNumericText(Order.OdometerIn) == null)
            Toast.makeText(getActivity(), "You must set the vehicle odometer.", Toast.LENGTH_LONG).show();
        else
        {
            PrintLubeStickerTask t = new PrintLubeStickerTask();
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        }
    }

    /**
     * Requires the KeyTagComputer preference; when it is set, inserts a print request with
     * VehicleID as the first template argument and the computer name as the second, then shows a
     * toast without waiting for the write.
     */
    private void PrintKeyTag()
    {
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        String ComputerName = settings.getString("KeyTagComputer", "");
        if (ComputerName.equals(""))
            Toast.makeText(getActivity(), "You must set the keytag computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        else
        {
            SQLConnection sql = new SQLConnection(getActivity());
            String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_keytag);
            selSQL = String.format(selSQL, VehicleID, ComputerName);
            sql.ExecuteAsyncDelayed(selSQL);

            Toast.makeText(getActivity(), "Printing. . .", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SetServiceWriter and SetTech share SetServiceWriterTask; the tag decides the query, the
     * column names, the dialog title and the update run on selection.
     */
    private void SetServiceWriter()
    {
        SetServiceWriterTask task = new SetServiceWriterTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SET_SERVICE_WRITER, "");
    }

    /**
     * Prompts to assign the selected technician to the order's line items
     */
    private void promptLineItemTechs(final String technicianID)
    {
        // The results arrive through the listener, which builds the dialog; a null result shows
        // nothing.
        SQLHelper sql = new SQLHelper(getActivity());
        sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
        {
            @Override
            public void onQueryComplete(ResultSet results)
            {
                if (results != null)
                {
                    try
                    {
                        final ArrayList<GenericIdDescriptionPair> laborLineList = new ArrayList<>();
                        ArrayList<String> laborLineDescriptionList = new ArrayList<>();
                        while (results.next())
                        {
                            // A blank Title falls back to Description, so each entry has a label;
                            // every row the query returns becomes an entry, without filtering by
                            // item type.
                            String title = results.getString("Title");

                            if (title.equals(""))
                                title = results.getString("Description");

                            laborLineList.add(new GenericIdDescriptionPair(results.getString("ID"), title));
                            laborLineDescriptionList.add(title);
                        }

                        if (laborLineDescriptionList.size() > 0)
                        {
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            // Every entry starts checked, so pressing OK without changes assigns
                            // the technician to all listed rows; the click listener updates this
                            // array in place.
                            final boolean multiSelect[] = new boolean[laborLineDescriptionList.size()];
                            Arrays.fill(multiSelect, Boolean.TRUE);
                            adb.setMultiChoiceItems(laborLineDescriptionList.toArray(new String[laborLineDescriptionList.size()]), multiSelect,
                                    new DialogInterface.OnMultiChoiceClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked)
                                        {
                                            multiSelect[which] = isChecked;
                                        }
                                    }
                            );
                            adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int e)
                                {
                                    // One update per checked row, each on its own SQLConnection;
                                    // laborLineList supplies the row ID at the same index as the
                                    // checkbox.
                                    if (multiSelect.length > 0)
                                    {
                                        for (int i = 0; i < multiSelect.length; i++)
                                        {
                                            if (multiSelect[i])
                                            {
                                                SQLConnection sql = new SQLConnection(getActivity());
                                                // The template takes the line item ID first and the
                                                // technician ID second; choosing "<None>" in the
                                                // picker passes the literal text NULL.
                                                sql.ExecuteAsyncDelayed(String.format(getString(R.string.sql_update_package_lineitem_techs), laborLineList.get(i).ID, technicianID));
                                            }
                                        }

                                        // The list reloads after OK even when every box was
                                        // unchecked.
                                        ClearOrder();
                                        FillOrderDelayed();
                                    }

                                    dialog.dismiss();
                                }
                            });
                            adb.setNegativeButton("Cancel", null);
                            adb.setTitle("Assign Tech To Jobs?");
                            adb.show();
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        });
        // The listener is set before the query is submitted, so the results reach it.
        sql.fill(String.format(getString(R.string.sql_select_order), RepairOrderID));
    }

    /**
     * The pickers are seeded from the promised text parsed with "MM/dd/yy h:mma" in the US locale;
     * empty or unparsable text falls back to the current time. OK writes text in the same shape
     * back to the field and the database.
     */
    private void SetPromised()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = View.inflate(getActivity(), R.layout.dialog_date_time_picker, null);
        builder.setView(v);
        builder.setTitle("Promised Time");

        final TimePicker timePicker = (TimePicker)v.findViewById(R.id.timePicker);
        final DatePicker datePicker = (DatePicker)v.findViewById(R.id.datePicker);

        String CurrentDateString = OrderPromisedEditText.getText().toString();
        Date CurrentDate = new Date();
        if (!CurrentDateString.equals(""))
        {
            SimpleDateFormat input = new SimpleDateFormat("MM/dd/yy h:mma", Locale.US);
            try { CurrentDate = input.parse(CurrentDateString); }
            catch (Exception e) { e.printStackTrace(); }
        }

        // Calendar.getInstance uses the default time zone, so the pickers show the parsed time in
        // local terms.
        Calendar c = Calendar.getInstance();
        c.setTime(CurrentDate);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        datePicker.updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // DatePicker months are zero-based, hence the +1; %02d sets only a minimum width,
                // so a four-digit year stays four digits, which the yy parse pattern still accepts
                // because SimpleDateFormat reads a year with more than two digits literally.
                String SelectedDate = String.format("%02d", (datePicker.getMonth() + 1)) + "/" + String.format("%02d", datePicker.getDayOfMonth()) + "/" + String.format("%02d", datePicker.getYear());
                int hour = timePicker.getCurrentHour();
                String AM_PM;
                // Converts the picker's 24-hour value to 12-hour text: 0 becomes 12 AM, 1 to 11
                // stay AM, 12 stays 12 PM, and 13 to 23 lose 12 and become PM. Example: 14:05
                // gives "2:05PM" and 0:30 gives "12:30AM". The hour is not zero-padded, which
                // matches the h in the parse pattern.
                if (hour < 12)
                    AM_PM = "AM";
                else
                    AM_PM = "PM";
                if (hour > 12)
                    hour -= 12;
                else if (hour == 0)
                    hour = 12;
                String SelectedTime = String.valueOf(hour) + ":" + String.format("%02d", timePicker.getCurrentMinute()) + AM_PM;
                String SelectedDateTime = SelectedDate + " " + SelectedTime;

                OrderPromisedEditText.setText(SelectedDateTime);

                SQLConnection sql = new SQLConnection(getActivity());
                // The template takes the order ID first and the date-time text second; the field
                // is updated before the asynchronous write, and the list is not reloaded.
                sql.ExecuteAsync(String.format(getString(R.string.sql_update_repairorder_promised), RepairOrderID, SelectedDateTime));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * List positions 0, 1 and 2 match the switch cases below, so the list order and the cases must
     * change together. Each choice records its MobileAction even when its print method stops on a
     * missing setting.
     */
    private void DisplayPrintSelection()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        List<String> PrintSelection = new ArrayList<String>();
        PrintSelection.add("Lube Sticker");
        PrintSelection.add("KeyTag");
        PrintSelection.add("Work Order");
        adb.setItems(PrintSelection.toArray(new String[PrintSelection.size()]), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
                {
                    case 0:
                        PrintLubeSticker();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_LUBE);
                        break;
                    case 1:
                        PrintKeyTag();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_KEYTAG);
                        break;
                    case 2:
                        PrintOrder();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRINT_ORDER);
                        break;
                }

                dialog.dismiss();
            }
        });
        adb.setNegativeButton("Cancel", null);
        adb.setTitle("Print");
        adb.show();
    }

    private void PrintOrder()
    {
        // Requires the order-print computer preference; when it is set, inserts a print request
        // with the order ID first and the computer name second, then shows a toast without waiting
        // for the write.
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        String ComputerName = settings.getString("ReportProComputer", "");
        if (ComputerName.equals(""))
            Toast.makeText(getActivity(), "You must set the Report Pro computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        else
        {
            SQLConnection sql = new SQLConnection(getActivity());
            String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_order);
            selSQL = String.format(selSQL, RepairOrderID, ComputerName);
            sql.ExecuteAsyncDelayed(selSQL);

            Toast.makeText(getActivity(), "This work order was sent to the printer...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same picker task as SetServiceWriter with the technician tag; choosing a technician then
     * leads to promptLineItemTechs.
     */
    private void SetTech()
    {
        SetServiceWriterTask task = new SetServiceWriterTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SET_TECH, "");
    }

    /*************
     * Classes
     *************/

    class EditTextClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Dispatches by comparing the clicked view with the fields; any other view is ignored.
            if (v == OrderSvcWriterEditText)
                SetServiceWriter();
            else if (v == OrderPromisedEditText)
                SetPromised();
            else if (v == OrderTechEditText)
                SetTech();
        }
    }

    /**
     * Reads the order header into the shared Order on a background thread. It returns params[1],
     * which is non-null, on success and null on any exception, and onPostExecute turns that into
     * ThreadComplete. With several rows the last one wins; with none, Order keeps its earlier
     * values, which start as empty strings.
     */
    private class FillOrderDetailsTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // If the fragment is detached, getResources throws IllegalStateException, which
                // the catch turns into a null result.
                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = getResources().getString(R.string.sql_select_order_details);
                selSQL = String.format(selSQL, RepairOrderID);
                ResultSet OrderResults = sql.Fill(selSQL);
                while (OrderResults.next())
                {
                    Order.PromiseDate = OrderResults.getString("PromiseDate");
                    Order.OdometerIn = OrderResults.getString("OdometerIn");
                    Order.OdometerOut = OrderResults.getString("OdometerOut");
                    Order.StatusDescription = OrderResults.getString("StatusDescription");
                    Order.ServiceWriter = OrderResults.getString("ServiceWriter");
                    Order.Technician = OrderResults.getString("Technician");
                }
            }
            catch (Exception ex) { return null; }

            return params[1];
        }

        @Override
        protected void onPostExecute(String result)
        {
            // An odometer-in of "0" is shown as blank, as the focus handler does; odometer-out
            // keeps a "0". The fields are filled from Order even after a failed load.
            OrderOdometerInEditText.setText(Order.OdometerIn);
            if (OrderOdometerInEditText.getText().toString().equals("0"))
                OrderOdometerInEditText.setText("");
            OrderOdometerOutEditText.setText(Order.OdometerOut);
            OrderPromisedEditText.setText(Order.PromiseDate);
            OrderSvcWriterEditText.setText(Order.ServiceWriter);
            OrderTechEditText.setText(Order.Technician);
            // Only a load that finished without an exception lets onStop save the odometers.
            ThreadComplete = result != null;
        }
    }

    /**
     * One selectable canned job; the ID is passed to addPackageToOrder and the description is
     * shown in the dialog.
     */
    private class CannedJob
    {
        String Description;
        String CannedJobID;
    }

    private class FillOrderTask extends AsyncTask<String, Void, String>
    {
        // each load fills its own list: loads that overlap appended to one shared list
        private List<OrderItem> OrderItemListTemp;

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A new list is created first in each run, so rows read before any later exception
                // still reach onPostExecute and are shown.
                OrderItemListTemp = new ArrayList<>();
                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = getResources().getString(R.string.sql_select_order);
                selSQL = String.format(selSQL, RepairOrderID);
                ResultSet results = sql.Fill(selSQL);
                while (results.next())
                {
                    OrderItem item = new OrderItem();
                    item.IsJobHeader = results.getBoolean("IsJobHeader");
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    item.Category = results.getString("Category");
                    item.Technician = results.getString("Technician");
                    item.LineItemID = results.getString("ID");
                    item.part_labor = SQLHelper.tryGetString(results, "part_labor");
                    item.ImageCount = results.getInt("ImageCount");
                    // Any positive IsIncluded value counts as included.
                    item.IsIncluded = results.getInt("IsIncluded") > 0;
                    item.Type = "";
                    item.IsComplete = results.getBoolean("IsComplete");

                    // Maps part_labor codes to a type: "2", "3" and "4" give PART, "0" and "1"
                    // give LABOR, "5" gives NOTE, and any other value leaves Type empty. The click
                    // handler uses the same codes to pick a screen, so both must change together.
                    if (item.part_labor.equals("2") || item.part_labor.equals("3") || item.part_labor.equals("4"))
                        item.Type = "PART";
                    else if (item.part_labor.equals("0") || item.part_labor.equals("1"))
                        item.Type = "LABOR";
                    else if (item.part_labor.equals("5"))
                        item.Type = "NOTE";

                    OrderItemListTemp.add(item);
                }
            }
            catch (Exception ex) { Log.d("", ""); }

            return params[1];
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (OrderItemListTemp != null)
            {
                // Assigned before the attach check, so the handlers always read the list that was
                // most recently loaded.
                OrderItemList = OrderItemListTemp;
                if (getActivity() != null)
                {
                    OrderProgressBar.setVisibility(View.GONE);
                    OrderItemAdapter adapter = new OrderItemAdapter(getActivity(), R.layout.listview_item_order, OrderItemList.toArray(new OrderItem[OrderItemList.size()]));
                    // Saving the first visible position and selecting it again after the adapter
                    // swap keeps the scroll position roughly the same across reloads.
                    int currentPosition = OrderList.getFirstVisiblePosition();
                    OrderList.setAdapter(adapter);
                    OrderList.setSelection(currentPosition);
                    OrderList.setItemsCanFocus(false);
                    OrderList.setClickable(true);
                    // The handlers are attached again on each load and read OrderItemList at click
                    // time, so they see whatever list a later load installed.
                    OrderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Positions past the end of OrderItemList are ignored.
                            if (OrderItemList.size() - 1 >= position)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("LineItemID", OrderItemList.get(position).LineItemID);
                                bundle.putBoolean("IsEditable", true);

                                String part_labor = OrderItemList.get(position).part_labor;

                                if (part_labor.equals("2") || part_labor.equals("3") || part_labor.equals("4"))
                                {
                                    Intent intent = new Intent(getActivity(), PartActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (part_labor.equals("1") || part_labor.equals("0"))
                                {
                                    Intent intent = new Intent(getActivity(), LaborActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                                else if (part_labor.equals("5"))
                                {
                                    // A note whose description contains the inspection-report
                                    // marker followed by http, in any case, opens the rest of the
                                    // text as a URI with ACTION_VIEW; replaceAll removes every
                                    // case-insensitive occurrence of the prefix before Uri.parse.
                                    // Other notes open NoteActivity as editable.
                                    if (OrderItemList.get(position).Description.toLowerCase().contains("multipoint inspection report: http"))
                                    {
                                        String url = OrderItemList.get(position).Description.replaceAll("(?i)multipoint inspection report: ", "");
                                        Uri uri = Uri.parse(url);
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    }
                                    else
                                    {
                                        Intent intent = new Intent(getActivity(), NoteActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                    OrderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
                        {
                            // On a job header a long press toggles the package between declined
                            // and included; on other items it flips the completion flag. Returning
                            // true consumes the press so no click follows it.
                            final int SelectedItemPosition = pos;
                            if (OrderItemList.size() - 1 >= SelectedItemPosition)
                            {
                                if (OrderItemList.get(SelectedItemPosition).IsJobHeader)
                                {
                                    String ItemState = "";
                                    String IncludeExclude = "";

                                    // The state ID passed to the update template is "30" when the
                                    // package is not included and "89" when it is.
                                    if (!OrderItemList.get(SelectedItemPosition).IsIncluded)
                                    {
                                        IncludeExclude = "Undecline";
                                        ItemState = "30";
                                    }
                                    else
                                    {
                                        IncludeExclude = "Decline";
                                        ItemState = "89";
                                    }

                                    final String ItemStateID = ItemState;
                                    // Example: for an included package the title becomes "Decline
                                    // Package" and the message "Are you sure you want to decline
                                    // this package?".
                                    String AlertDescription = String.format("Are you sure you want to %1$s this package?", IncludeExclude.toLowerCase());
                                    String AlertTitle = String.format("%1$s Package", IncludeExclude);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(AlertTitle);
                                    builder.setMessage(AlertDescription);
                                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // Uses the position captured at the long press but
                                            // reads OrderItemList when Yes is pressed; the update
                                            // runs and then the list reloads.
                                            ExecuteSqlThenRefresh(String.format(getString(R.string.sql_update_package_state), OrderItemList.get(SelectedItemPosition).LineItemID, ItemStateID));
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.create().show();
                                }
                                else
                                {
                                    // PromptForUser is called, then the SQL is built at once from
                                    // the MobileUserEmployeeID preference, which defaults to "-1"
                                    // when unset.
                                    MobileUser user = new MobileUser(getActivity());
                                    user.PromptForUser(true);

                                    SQLConnection sql = new SQLConnection(getActivity());
                                    SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                                    // Arguments in template order: line item ID, the negated
                                    // IsComplete through Utilities.BooleanToString, employee ID,
                                    // and the completed status with each single quote doubled so
                                    // it fits inside a quoted SQL literal; "it's" becomes "it''s".
                                    String selSQL = String.format(
                                            getActivity().getResources().getString(R.string.sql_insert_or_update_tech_worksheet_complete_and_alert),
                                            OrderItemList.get(SelectedItemPosition).LineItemID,
                                            Utilities.BooleanToString(!OrderItemList.get(SelectedItemPosition).IsComplete),
                                            settings.getString("MobileUserEmployeeID", "-1"),
                                            settings.getString("StatusEstimateCompleted", "").replace("'", "''"));

                                    ExecuteSqlThenRefresh(selSQL);
                                }
                            }

                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads canned jobs, shows them in a multi-choice dialog, and on OK adds each checked job to
     * the order through WebServiceHelper.
     */
    private class AddCannedJobTask extends AsyncTask<String, Void, String>
    {
        /**
         * Counts add-package calls that have not yet reported back; the completion that brings it
         * to zero clears and reloads the list.
         */
        int packageCount = 0;
        @Override
        protected String doInBackground(String... params)
        {
            packageCount = 0;
            try
            {
                // The fragment's lists are replaced on each run, so the dialog always shows the
                // newest query results.
                CannedJobList = new ArrayList<>();
                CannedJobDescList = new ArrayList<>();

                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet results = sql.Fill(params[0]);
                while (results.next())
                {
                    CannedJob item = new CannedJob();
                    item.Description = results.getString("Description");
                    item.CannedJobID = results.getString("CannedJobID");
                    CannedJobList.add(item);
                    CannedJobDescList.add(results.getString("Description"));
                }
            } catch (Exception ex) { Log.d("", ""); }

            // Always returns ""; a failed query leaves the lists empty or partly filled, and the
            // dialog appears only when at least one job was read.
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (CannedJobList != null && CannedJobDescList != null)
            {
                if (CannedJobList.size() > 0)
                {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    // A fresh all-false array for each dialog matches the null checkedItems
                    // argument, meaning nothing starts checked.
                    multiSelectJobs = new boolean[CannedJobDescList.size()];
                    adb.setMultiChoiceItems(CannedJobDescList.toArray(new String[CannedJobDescList.size()]), null,
                            new DialogInterface.OnMultiChoiceClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                                {
                                    multiSelectJobs[which] = isChecked;
                                }
                            }
                    );
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int e)
                        {
                            // The first pass counts all checked jobs before any request starts, so
                            // the counter holds the full total. Example: with three checked,
                            // completions take it to 2, 1, then 0, and only the third reloads.
                            // Failed adds count down too, since isSuccess is not checked.
                            if (multiSelectJobs.length > 0)
                            {
                                for (int i = 0; i < multiSelectJobs.length; i++)
                                {
                                    if (multiSelectJobs[i])
                                    {
                                        packageCount++;
                                    }
                                }

                                for (int i = 0; i < multiSelectJobs.length; i++)
                                {
                                    if (multiSelectJobs[i])
                                    {
                                        WebServiceHelper webService = new WebServiceHelper(getActivity());

                                        webService.setAddPackageCompleteListener(new WebServiceHelper.OnAddPackageCompleteListener()
                                        {
                                            @Override
                                            public void onAddPackageComplete(boolean isSuccess)
                                            {
                                                packageCount--;
                                                if (packageCount == 0)
                                                {
                                                    ClearOrder();
                                                    FillOrder();
                                                }
                                            }
                                        });

                                        webService.addPackageToOrder(RepairOrderID, CannedJobList.get(i).CannedJobID);
                                    }
                                }

                                // This reload is queued right away on the serial executor, apart
                                // from the add callbacks; with nothing checked it is the only
                                // reload.
                                FillOrderDelayed();
                            }

                            dialog.dismiss();
                        }
                    });
                    adb.setNegativeButton("Cancel", null);
                    adb.setTitle("Job");
                    adb.show();
                }
            }
        }
    }

    /**
     * Runs one statement, ignores any exception, and always reloads the list afterward.
     */
    private class ExecuteSqlThenRefreshTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                SQLConnection sql = new SQLConnection(getActivity());
                sql.Execute(params[0]);
            }
            catch (Exception ex) { }

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            FillOrderDelayed();
        }
    }

    /**
     * Loads service writers or technicians depending on the tag in params[0], then shows a picker
     * that writes the chosen employee to the order.
     */
    private class SetServiceWriterTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                EmployeeList = new ArrayList<Employee>();
                EmployeeDescList = new ArrayList<String>();

                String SQLText = "";
                String IdColumn = "";
                String DescColumn = "";

                // The tag chooses both the query and the column names read for each row.
                if (params[0].equals(SET_SERVICE_WRITER))
                {
                    SQLText = getResources().getString(R.string.sql_select_service_writers);
                    IdColumn = "ServiceWriterID";
                    DescColumn = "Description";
                }
                else if (params[0].equals(SET_TECH))
                {
                    SQLText = getResources().getString(R.string.sql_select_technicians);
                    IdColumn = "TechnicianID";
                    DescColumn = "Technician";
                }

                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet results = sql.Fill(SQLText);

                // "<None>" is added first, so it is index 0 in both lists; its ID is the literal
                // text NULL, which goes into the update templates.
                Employee itemNone = new Employee();
                itemNone.Description = "<None>";
                itemNone.EmployeeID = "NULL";
                EmployeeList.add(itemNone);
                EmployeeDescList.add("<None>");

                while (results.next())
                {
                    Employee item = new Employee();
                    item.Description = results.getString(DescColumn);
                    item.EmployeeID = results.getString(IdColumn);
                    EmployeeList.add(item);
                    EmployeeDescList.add(results.getString(DescColumn));
                }
            }
            catch (Exception ex) { Log.d("", ""); }

            // Returns the tag even after an exception. If Fill threw, both lists are empty and no
            // dialog appears; if a later row threw, the dialog shows the entries read so far.
            return params[0];
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (getActivity() != null)
            {
                if (EmployeeList != null && EmployeeDescList != null)
                {
                    // Both lists are fragment fields replaced by each run, so the dialog reads
                    // whatever the most recent run stored.
                    if (EmployeeList.size() > 0)
                    {
                        final String ActionType = result;
                        String TitleText = "";

                        if (ActionType.equals(SET_SERVICE_WRITER))
                            TitleText = "Service Writer";
                        else if (ActionType.equals(SET_TECH))
                            TitleText = "Technician";

                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setItems(EmployeeDescList.toArray(new String[EmployeeDescList.size()]), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Stores the chosen ID on Order, shows the name, and writes the
                                // update asynchronously; the template takes the order ID first and
                                // the employee ID second.
                                if (ActionType.equals(SET_SERVICE_WRITER))
                                {
                                    Order.ServiceWriterID = EmployeeList.get(item).EmployeeID;
                                    OrderSvcWriterEditText.setText(EmployeeList.get(item).Description);
                                    SQLConnection sql = new SQLConnection(getActivity());
                                    String insSQL = getResources().getString(R.string.sql_update_service_writer);
                                    insSQL = String.format(insSQL, RepairOrderID, Order.ServiceWriterID);
                                    sql.ExecuteAsync(insSQL);
                                }
                                else if (ActionType.equals(SET_TECH))
                                {
                                    Order.TechnicianID = EmployeeList.get(item).EmployeeID;
                                    OrderTechEditText.setText(EmployeeList.get(item).Description);
                                    SQLConnection sql = new SQLConnection(getActivity());
                                    String insSQL = getResources().getString(R.string.sql_update_technician);
                                    insSQL = String.format(insSQL, RepairOrderID, Order.TechnicianID);
                                    sql.ExecuteAsync(insSQL);
                                    // After the technician update, the user is offered the same ID
                                    // for the line items, even when "<None>" was chosen.
                                    promptLineItemTechs(Order.TechnicianID);
                                }

                                dialog.dismiss();
                            }
                        });
                        adb.setNegativeButton("Cancel", null);
                        adb.setTitle(TitleText);
                        adb.show();
                    }
                }
            }
        }
    }

    /**
     * Reads the lube sticker options from SharedSettings, then shows a dialog with three oil
     * choices; Print inserts a print request for the chosen option.
     */
    private class PrintLubeStickerTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String Status = "";

            int ResultCount = 0;

            try
            {
                SQLConnection sql = new SQLConnection(getActivity());
                // The {LocationID} token is passed to SQLConnection as written.
                ResultSet results = sql.Fill("SELECT [Key], [Value] FROM SharedSettings WHERE [Key] LIKE 'BOT.LubeSticker%' AND LocationID = {LocationID}");

                while (results.next())
                {
                    // Every matching row is counted, including keys outside the nine handled
                    // below, so one unknown key alone still means settings are present.
                    ResultCount++;

                    if (results.getString("Key").equals("BOT.LubeSticker.sOilType1"))
                        LubeSettings.OilType1 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilType2"))
                        LubeSettings.OilType2 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilType3"))
                        LubeSettings.OilType3 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays1"))
                        LubeSettings.OilDays1 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays2"))
                        LubeSettings.OilDays2 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilDays3"))
                        LubeSettings.OilDays3 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom1"))
                        LubeSettings.OilOdom1 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom2"))
                        LubeSettings.OilOdom2 = results.getString("Value");
                    else if (results.getString("Key").equals("BOT.LubeSticker.sOilOdom3"))
                        LubeSettings.OilOdom3 = results.getString("Value");
                }

                // The status is "" when settings were found, "NO_SETTINGS" when no row matched,
                // and null after an exception, which onPostExecute ignores without a message.
                if (ResultCount == 0)
                    Status = "NO_SETTINGS";
            }
            catch (Exception e) { return null; }

            return Status;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result == null)
                return;
            if (result.equals("NO_SETTINGS"))
                Toast.makeText(getActivity(), "You must apply the latest update to Lube Sticker Pro to be able to print through Mobile Manager.", Toast.LENGTH_LONG).show();
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final View v = View.inflate(getActivity(), R.layout.activity_lube_sticker, null);
                builder.setView(v);
                builder.setTitle("Print Lube Sticker");

                final RadioButton OilType1RadioButton = (RadioButton)v.findViewById(R.id.OilType1RadioButton);
                final RadioButton OilType2RadioButton = (RadioButton)v.findViewById(R.id.OilType2RadioButton);
                final RadioButton OilType3RadioButton = (RadioButton)v.findViewById(R.id.OilType3RadioButton);

                final TextView OilType1TextView = (TextView)v.findViewById(R.id.OilType1TextView);
                final TextView OilType2TextView = (TextView)v.findViewById(R.id.OilType2TextView);
                final TextView OilType3TextView = (TextView)v.findViewById(R.id.OilType3TextView);

                OilType1RadioButton.setText(LubeSettings.OilType1);
                OilType2RadioButton.setText(LubeSettings.OilType2);
                OilType3RadioButton.setText(LubeSettings.OilType3);

                // Labels come from the stored text as is; days "90" and odometer "3000" give "Next
                // 90 days or 3000 miles".
                OilType1TextView.setText("Next " + LubeSettings.OilDays1 + " days or " + LubeSettings.OilOdom1 + " miles");
                OilType2TextView.setText("Next " + LubeSettings.OilDays2 + " days or " + LubeSettings.OilOdom2 + " miles");
                OilType3TextView.setText("Next " + LubeSettings.OilDays3 + " days or " + LubeSettings.OilOdom3 + " miles");

                builder.setPositiveButton("Print", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                        String ComputerName = settings.getString("LubeComputer", "");
                        // The computer preference is checked only when Print is pressed; when it
                        // is missing only a toast is shown.
                        if (ComputerName.equals(""))
                            Toast.makeText(getActivity(), "You must set the lube sticker computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
                        else
                        {
                            // Defaults to "1" unless option 2 or 3 is checked, including when no
                            // option is checked at all.
                            String SelectedInterval = "1";
                            if (OilType2RadioButton.isChecked())
                                SelectedInterval = "2";
                            else if (OilType3RadioButton.isChecked())
                                SelectedInterval = "3";

                                SQLConnection sql = new SQLConnection(getActivity());
                            String selSQL = getActivity().getResources().getString(R.string.sql_insert_print_lube);
                            // Template arguments are the order ID, the odometer text set by
                            // PrintLubeSticker, the interval and the computer name.
                            selSQL = String.format(selSQL, RepairOrderID, Order.OdometerIn, SelectedInterval, ComputerName);
                            sql.ExecuteAsyncDelayed(selSQL);

                            Toast.makeText(getActivity(), "Printing. . .", Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Empty defaults let the fields show blank before a load; the two ID fields are set only by
     * the employee picker.
     */
    public class OrderDetail
    {
        public String PromiseDate = "";
        public String OdometerIn = "";
        public String OdometerOut = "";
        public String StatusDescription = "";
        public String ServiceWriter = "";
        public String ServiceWriterID = "";
        public String Technician = "";
        public String TechnicianID = "";
    }

    /**
     * Three oil options, each with type, days and odometer text; suffixes 1 to 3 match the
     * dialog's radio buttons and labels.
     */
    private class LubeStickerSettings
    {
        String OilType1 = "";
        String OilType2 = "";
        String OilType3 = "";
        String OilDays1 = "";
        String OilDays2 = "";
        String OilDays3 = "";
        String OilOdom1 = "";
        String OilOdom2 = "";
        String OilOdom3 = "";
    }

    /**
     * One picker entry; EmployeeID goes into the update SQL and Description is shown in the dialog
     * and the field.
     */
    private class Employee
    {
        String EmployeeID = "";
        String Description = "";
    }
}
