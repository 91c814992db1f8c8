/*
 * Runs the schedule page of MainActivity against appointments written as SrHeader rows with
 * StatusID 0 and a ScheduleDate. Tapping an appointment and confirming turns it into an estimate
 * and opens WorkOrderActivity; when the appointment has no vehicle, the user is asked to choose
 * one first. The day buttons and the date picker change which day is listed. The helpers open the
 * page, wait until the day's list settles at an expected count, and read or tap its first row.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Fixed uniqueid for a second vehicle of customer 1, used when the appointment itself names no
     * vehicle.
     */
    private static final String CAMRY = "3a4b5c6d-7e8f-4a0b-9c1d-2e3f4a5b6c7d";

    @Test
    public void tappedAppointmentBecomesAnEstimateAndOpens() {
        Shop.order();
        // The id is wrapped in quotes because appointment() splices it into the SQL text.
        appointment("'" + Shop.VEHICLE + "'", 0, 9, 30);
        MainActivity activity = schedule();
        ListView list = day(activity, 1);
        assertEquals("9:30 AM", text(list, R.id.ScheduleTimeTextView));

        // With StandIns.executeDelay set to 300, both the work order and the now empty day must
        // still arrive, and the status is read only once the list shows no appointments.
        StandIns.executeDelay = 300;
        tapAndConfirm(list);
        Shop.waitFor("the work order", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), order.getComponent().getClassName());
        // Order 2 is the appointment row itself, so the estimate reuses that row rather than
        // adding a new one.
        assertEquals("2", order.getStringExtra("RepairOrderID"));
        assertEquals("EST", order.getStringExtra("Type"));
        day(activity, 0);
        assertEquals("20", Shop.value("SELECT StatusID FROM SrHeader WHERE SrOrderId = 2"));
    }

    @Test
    public void appointmentWithoutVehicleAsksWhichVehicle() {
        Shop.order();
        Shop.sql("INSERT INTO customervehicle (uniqueid, CustID, LocationID, [Year], Make, Model) VALUES (?, 1, 1, '2015', 'Toyota', 'Camry')", CAMRY);
        appointment("NULL", 0, 10, 0);
        MainActivity activity = schedule();
        tapAndConfirm(day(activity, 1));

        // The vehicle list comes from a background query, so the test waits for a dialog titled
        // Select Vehicle instead of taking the confirm dialog.
        Shop.waitFor("the vehicles", () -> "Select Vehicle".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog vehicles = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the Camry inserted above; choosing it must start the work order with that
        // vehicle and write it onto the estimate.
        assertEquals("2015 Toyota Camry", vehicles.getListView().getAdapter().getItem(1));
        shadowOf(vehicles).clickOnItem(1);
        assertEquals(CAMRY, shadowOf(activity).getNextStartedActivity().getStringExtra("VehicleID"));
        Shop.waitFor("the estimate with the Camry", () -> "1".equals(Shop.value(
                "SELECT COUNT(*) FROM SrHeader WHERE SrOrderId = 2 AND StatusID = 20 AND VehicleID = ?", CAMRY)));
    }

    @Test
    public void dayButtonsAndDatePickerShowOtherDays() {
        Shop.order();
        appointment("NULL", 1, 14, 15);
        // A fixed far-future appointment that only the date picker reaches.
        Shop.sql("INSERT INTO SrHeader (LocationID, CustID, StatusID, ScheduleDate) VALUES (1, 1, 0, '2030-03-15 11:00:00')");
        MainActivity activity = schedule();
        // Today is empty, since the appointment made above falls on the next day.
        day(activity, 0);

        activity.findViewById(R.id.ScheduleDateForwardButton).performClick();
        assertEquals("2:15 PM", text(day(activity, 1), R.id.ScheduleTimeTextView));
        activity.findViewById(R.id.ScheduleDateBackButton).performClick();
        day(activity, 0);

        activity.findViewById(R.id.ScheduleDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.MARCH, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("11:00 AM", text(day(activity, 1), R.id.ScheduleTimeTextView));
        // The date button shows the picked day as a short weekday followed by month/day/year.
        assertEquals("Fri 3/15/2030", ((Button) activity.findViewById(R.id.ScheduleDateButton)).getText().toString());
    }

    /** An appointment of Jordan Miller, days from today. */
    private static void appointment(String vehicle, int days, int hour, int minute) {
        // Local time today plus days, at hour:minute; seconds carry over from now, which the h:mm
        // display ignores.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        // vehicle is inserted into the SQL as raw text, so callers pass either a quoted id or
        // NULL.
        Shop.sql("INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID, ScheduleDate) VALUES (1, 1, " + vehicle + ", 0, ?)",
                new Timestamp(when.getTimeInMillis()));
    }

    private static MainActivity schedule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView day(MainActivity activity, int appointments) {
        ListView list = activity.findViewById(R.id.ScheduleListView);
        // The enabled date button together with the expected count shows that the load for the
        // shown day has finished, not just that a stale list is present.
        Shop.waitFor(appointments + " appointments", () -> activity.findViewById(R.id.ScheduleDateButton).isEnabled()
                && list.getAdapter() != null && list.getAdapter().getCount() == appointments);
        return list;
    }

    private static String text(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private static void tapAndConfirm(ListView list) {
        // Tapping the first row opens a confirmation AlertDialog, whose positive button starts the
        // conversion.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
