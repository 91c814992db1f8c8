/*
 * Shows the appointments for one selected date and lets the user turn a tapped appointment into an
 * estimate. The Calendar field c holds the date, and every change of it, by picker or by the back
 * and forward buttons, goes through UpdateDateDisplay. That method disables the buttons, relabels
 * the date button and starts a FillScheduleTask, which queries the schedule for that date,
 * rebuilds the list adapter and enables the buttons again. A tap asks for confirmation, then
 * ConvertAppointmentToEstimateTask either converts at once or first loads the customer's vehicles
 * so the user can pick one. Both paths queue SQL updates, refill the list and open
 * WorkOrderActivity with the appointment's details.
 */
package com.norvatro.shopmanagementtasco;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * ScheduleFragment - This fragment displays a list of all appointments for a particular date.  The user can select
 * different dates using a date picker or next/prev day buttons.  Tapping on the list item will bring up a confirm dialog box
 * to convert the appointment to an estimate.  If the appointment has no vehicle associated, the user
 * is asked which of the customer's vehicles they want to create the estimate with.
 */
public class ScheduleFragment extends Fragment {
    /**
     * Replaced as a whole by each finished fill; item taps and conversions index into whichever
     * list is current at that moment.
     */
    List<ScheduleItem> ScheduleItemList;
    ScheduleItem SelectedSchedItem;
    /**
     * The selected date; saved to and restored from the instance state under "SelectedDate".
     */
    Calendar c;
    Button ScheduleDateButton;
    Button ScheduleDateBackButton;
    Button ScheduleDateForwardButton;
    /**
     * Cleared each time the picker opens, so only the first onDateSet callback per opened dialog
     * changes the date and refills the list.
     */
    boolean isDateSet = false;
    /**
     * Filled by ConvertAppointmentToEstimateTask for the appointment being converted.
     * VehicleDescList holds the same rows' descriptions in the same order, so a dialog choice n
     * indexes both lists.
     */
    private ArrayList<Vehicle> VehicleList;
    private ArrayList<String> VehicleDescList;
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    if (!isDateSet){
                        isDateSet = true;
                        c.set(year, monthOfYear, dayOfMonth);
                        UpdateDateDisplay();
                    }
                }
            };

    public ScheduleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        if (savedInstanceState != null) {
            // Restores the date kept by onSaveInstanceState; when there is no bundle or no saved
            // value, the current date is used.
            c = (Calendar) savedInstanceState.getSerializable("SelectedDate");
        }
        if (c == null) {
            c = Calendar.getInstance();
        }
        ScheduleDateButton = (Button)rootView.findViewById(R.id.ScheduleDateButton);
        ScheduleDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDateSet = false;
                // The picker opens on the currently selected year, month and day.
                DatePickerDialog DPD = new DatePickerDialog(ScheduleFragment.this.getActivity(),
                        mDateSetListener, c.get(Calendar.YEAR) , c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                DPD.show();

            }
        });
        ScheduleDateBackButton = (Button)rootView.findViewById(R.id.ScheduleDateBackButton);
        ScheduleDateBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Calendar.add rolls over month and year, so stepping back from the first of a
               // month lands on the last day of the previous month.
               c.add(Calendar.DAY_OF_MONTH, -1);
               UpdateDateDisplay();
            }
        });
        ScheduleDateForwardButton = (Button)rootView.findViewById(R.id.ScheduleDateForwardButton);
        ScheduleDateForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                UpdateDateDisplay();
            }
        });
        // Starts loading the list for the starting date as soon as the view exists.
        UpdateDateDisplay();
        getActivity().setTitle("Schedule");
        return rootView;
    }

    // save values that might need to be restore after this activity pauses
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Calendar is Serializable, so the whole selected date, time fields included, survives
        // recreation.
        savedInstanceState.putSerializable("SelectedDate", c);
    }

    // retrieve values after this activity restarts
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            // Runs after onCreateView, which has already started a fill with the date it restored
            // from the same bundle.
            c = (Calendar)savedInstanceState.getSerializable("SelectedDate");
        }
    }

    // change the date button text and call the async task to populate the list view
    private void UpdateDateDisplay() {
        // The buttons stay disabled until FillScheduleTask's onPostExecute enables them, so
        // another date change cannot start before this one's list is set.
        ButtonsSetEnabled(false);
        UpdateDateButton();
        FillSchedule();
    }

    // updates the text on the date button
    private void UpdateDateButton() {
        //text format = weekday m/d/yyyy
        ScheduleDateButton.setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + " " + GetDateText());
    }

    /**
     * Formats as month/day/year without zero padding. Calendar months start at 0, so MONTH 0 with
     * day 5 prints as 1/5/ followed by the year. The same text is formatted into the schedule
     * query.
     */
    private String GetDateText()
    {
        return String.valueOf(c.get(Calendar.MONTH) + 1) + "/" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(c.get(Calendar.YEAR));
    }

    // runs the async task to populate the list view
    private void FillSchedule()
    {
        FillScheduleTask t = new FillScheduleTask();
        // AsyncTask.execute uses the serial executor, so this fill runs after serial tasks queued
        // before it, such as updates sent through ExecuteAsyncDelayed.
        t.execute("", "");
    }

    // used to disable or enable the ui
    private void ButtonsSetEnabled(boolean isEnabled)
    {
        ScheduleDateButton.setEnabled(isEnabled);
        ScheduleDateBackButton.setEnabled(isEnabled);
        ScheduleDateForwardButton.setEnabled(isEnabled);
    }

    // run the task that converts the appointment to an estimate
    private void ConvertAppointmentToEstimate(int index) {
        ConvertAppointmentToEstimateTask task = new ConvertAppointmentToEstimateTask();
        // The index travels as a string parameter and comes back as the task's result, so
        // onPostExecute finds the same appointment.
        task.execute(String.valueOf(index));
    }

    private class ConvertAppointmentToEstimateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                int index =Integer.valueOf(params[0]);
                // Vehicles are loaded only when the appointment's VehicleID equals this fixed ID;
                // the same comparison in onPostExecute picks the branch.
                if (ScheduleItemList.get(index).VehicleID.equals("00000000-0000-0000-0000-000000000000")) {
                    // find out how many vehicles the customer has and let the user select
                    // which vehicle to check in
                    VehicleList = new ArrayList<Vehicle>();
                    VehicleDescList = new ArrayList<String>();
                    SQLConnection sql = new SQLConnection(getActivity());
                    // The customer ID is escaped by sqlValue before it is formatted into the query
                    // text.
                    ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_vehicles_by_customer), sqlValue(ScheduleItemList.get(index).CustID)));
                    while (results.next()) {
                        Vehicle item = new Vehicle();
                        item.Description = results.getString("Description");
                        item.VehicleID = results.getString("VehicleID");
                        VehicleList.add(item);
                        VehicleDescList.add(results.getString("Description"));
                    }
                }
            } catch (Exception e) {
                //nothing happens if query doesn't work
            }
            // Returned even when the query fails, so onPostExecute always runs with the original
            // index.
            return params[0];
        }

        @Override
        protected void onPostExecute(final String selectedIndex) {
            final int index = Integer.valueOf(selectedIndex);
            String selSQL = "";
            // An appointment that has a vehicle skips the picker: it is updated to an estimate and
            // the work order opens with its own vehicle.
            if (!ScheduleItemList.get(index).VehicleID.equals("00000000-0000-0000-0000-000000000000"))
            {
                // the appointment has a vehicle associated, convert to estimate now
                SQLConnection sql = new SQLConnection(getActivity());
                selSQL = getResources().getString(R.string.sql_update_appointment_to_estimate);
                selSQL = String.format(selSQL, sqlValue(ScheduleItemList.get(index).AppointmentID));
                // Queued on AsyncTask's serial executor ahead of the FillSchedule call below,
                // which also uses execute, so the refill runs after the update.
                sql.ExecuteAsyncDelayed(selSQL);
                Bundle bundle = new Bundle();
                // RepairOrderID and WorkOrder both carry the AppointmentID, so the work order
                // screen opens on the record that was just converted.
                bundle.putString("RepairOrderID", ScheduleItemList.get(index).AppointmentID);
                bundle.putString("CustID", ScheduleItemList.get(index).CustID);
                bundle.putString("VehicleID", ScheduleItemList.get(index).VehicleID);
                bundle.putString("Customer", ScheduleItemList.get(index).CustomerName);
                bundle.putString("Vehicle", ScheduleItemList.get(index).YMM);
                bundle.putString("WorkOrder", ScheduleItemList.get(index).AppointmentID);
                bundle.putString("Type", "EST");
                FillSchedule();
                Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else
            {
                // the appointment has no vehicle associated, ask user which vehicle
                if (VehicleList.size() > 0)
                {
                    // Reached only when the customer has at least one vehicle; otherwise nothing
                    // is changed and no screen opens. Tapping a row acts at once, with no confirm
                    // button, and the first vehicle starts checked.
                    AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
                    adb.setSingleChoiceItems(
                            VehicleDescList.toArray(new String[VehicleDescList.size()]),
                            0,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface d,int n){
                                    SQLConnection sql = new SQLConnection(getActivity());
                                    String selSQL = getResources().getString(R.string.sql_update_repair_order_vehicle);
                                    // n is the tapped row, which indexes both VehicleList and
                                    // VehicleDescList because they were filled together.
                                    selSQL = String.format(selSQL, sqlValue(ScheduleItemList.get(index).AppointmentID), sqlValue(VehicleList.get(n).VehicleID));
                                    // The vehicle update is queued first and the estimate update
                                    // second. The serial executor runs them in that order and
                                    // before the refill started below.
                                    sql.ExecuteAsyncDelayed(selSQL);
                                    selSQL = getResources().getString(R.string.sql_update_appointment_to_estimate);
                                    selSQL = String.format(selSQL, sqlValue(ScheduleItemList.get(index).AppointmentID));
                                    sql.ExecuteAsyncDelayed(selSQL);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("RepairOrderID", ScheduleItemList.get(index).AppointmentID);
                                    bundle.putString("CustID", ScheduleItemList.get(index).CustID);
                                    bundle.putString("VehicleID", VehicleList.get(n).VehicleID);
                                    bundle.putString("Customer", ScheduleItemList.get(index).CustomerName);
                                    // The chosen vehicle's description takes the place of the
                                    // appointment's YMM text.
                                    bundle.putString("Vehicle", VehicleList.get(n).Description);
                                    bundle.putString("WorkOrder", ScheduleItemList.get(index).AppointmentID);
                                    bundle.putString("Type", "EST");
                                    FillSchedule();
                                    Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    d.dismiss();
                                }
                            });
                    // set the negative (cancel button)
                    adb.setNegativeButton("Cancel",null);
                    // set title
                    adb.setTitle("Select Vehicle");
                    // show dialog
                    adb.show();
                }
            }
        }
    }

    // escape a value before it is placed inside a sql string literal
    private static String sqlValue(String value)
    {
        // Doubles single quotes through SQLHelper.param. A null passes through, and String.format
        // then writes the text null into the query.
        return value == null ? null : SQLHelper.param(value);
    }

    /**
     * One of the customer's vehicles offered in the picker.
     */
    private class Vehicle
    {
        String VehicleID;
        String Description;
    }
    // this task populates the list view with the appointments for the selected date
    private class FillScheduleTask extends AsyncTask<String, Void, String> {
        // each fill its own list: the next fill may start while this one's post-execute reads it
        private List<ScheduleItem> ScheduleItemListTemp;

        @Override
        protected String doInBackground(String... params) {
            try {
                ScheduleItemListTemp = new ArrayList<ScheduleItem>();
                SQLConnection sql = new SQLConnection(getActivity());
                String selSQL = getResources().getString(R.string.sql_select_schedule);
                // The schedule query receives the date as the m/d/yyyy text from GetDateText.
                selSQL = String.format(selSQL, GetDateText());
                ResultSet results = sql.Fill(selSQL);
                while (results.next()) {
                    ScheduleItem item = new ScheduleItem();
                    item.AppointmentID = results.getString("SrOrderId");
                    item.CustID = results.getString("CustID");
                    item.CustomerName = results.getString("CustomerName");
                    item.ScheduleTime = results.getString("ScheduleTime");
                    item.VehicleID = results.getString("VehicleID");
                    item.YMM = results.getString("YMM");
                    ScheduleItemListTemp.add(item);
                }
            } catch (Exception e) {
                Log.d("","");
                //nothing happens if query doesn't work
            }
            // Returns the second parameter, the empty string FillSchedule passes.
            return params[1];
        }

        @Override
        protected void onPostExecute(final String result) {
            // The temporary list is created at the start of doInBackground, so after a failed
            // query it is empty or partial and the list shows whatever was read.
            if (ScheduleItemListTemp != null) {
                ScheduleItemList = ScheduleItemListTemp;
                // UI work is skipped when the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    ScheduleItemAdapter adapter = new ScheduleItemAdapter(ScheduleFragment.this.getActivity(), R.layout.listview_item_schedule, ScheduleItemList.toArray(new ScheduleItem[ScheduleItemList.size()]));
                    // The ListView is looked up through the activity, not through the fragment's
                    // own root view.
                    ListView list = (ListView) getActivity().findViewById(R.id.ScheduleListView);
                    if (list != null) {
                        list.setAdapter(adapter);
                        list.setItemsCanFocus(false);
                        list.setClickable(true);
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Checks the tapped position against the current list, which a
                                // later fill may have replaced with a shorter one.
                                if (ScheduleItemList.size() - 1 >= position) {
                                    ScheduleListClick(position);
                                }
                            }
                        });
                    }
                    ButtonsSetEnabled(true);
                }
            }
        }

        /**
         * Only a Yes answer starts the conversion; No just closes the dialog.
         */
        private void ScheduleListClick(int index) {
            //Confirm conversion
            final int SelectedItemPosition = index;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Appointment");
            builder.setMessage("Do you want to convert this appointment to an estimate?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConvertAppointmentToEstimate(SelectedItemPosition);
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
