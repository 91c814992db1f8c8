/*
 * Tests the work-in-progress list of MainActivity, which loads in the background, so loaded()
 * waits for an adapter with the expected row count before any check. The tests cover refresh
 * picking up a newly inserted estimate, search by part of a plate, a tap starting
 * WorkOrderActivity with the order's extras, the display options for sorting and filtering, and
 * the warning for an order held in SM.Lock. A refresh made to fail through the Port preference
 * must keep the orders already shown.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WIPTest {
    /**
     * Id of the vehicle that estimate() inserts; the tapped order's intent must carry it as
     * VehicleID.
     */
    private static final String CIVIC = "0d9e8f7a-1b2c-4d3e-8f4a-5b6c7d8e9f00";

    @Test
    public void refreshAndSearchFindOrdersAndTapOpensTheWorkOrder() {
        Shop.order();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The estimate is inserted after the first load, so it only appears once refresh reloads
        // the list, giving two rows.
        loaded(activity, 1);
        estimate();
        shadowOf(activity).clickMenuItem(R.id.menu_main_refresh);
        ListView wip = loaded(activity, 2);
        // Without a sort option the approved order 1 comes first; the display test sorts by name
        // and expects the reverse.
        assertEquals(Arrays.asList("Miller, Jordan", "Adams, Avery"), customers(wip));

        shadowOf(activity).clickMenuItem(R.id.menu_main_search);
        EditText search = activity.findViewById(R.id.WIPSearchEditText);
        // "XYZ98" is only the start of the plate XYZ987, so the search must match part of a plate;
        // IME_ACTION_SEARCH runs it as the keyboard's search key would.
        search.setText("XYZ98");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Shop.waitFor("the found order", () -> wip.getAdapter().getCount() == 1);
        wip.performItemClick(null, 0, 0);
        Intent order = opened(activity);
        assertEquals(WorkOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("2", order.getStringExtra("RepairOrderID"));
        assertEquals(CIVIC, order.getStringExtra("VehicleID"));
        assertEquals("Adams, Avery", order.getStringExtra("Customer"));
        // The estimate (status 20) opens with type EST, where order 1 is passed as RO in the other
        // tests.
        assertEquals("EST", order.getStringExtra("Type"));

        // Leaving search brings back both orders and hides the search bar.
        activity.findViewById(R.id.WIPSearchExitImageButton).performClick();
        Shop.waitFor("every order", () -> wip.getAdapter().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.WIPSearchLayout).getVisibility());

        // commit writes at once, so the refresh that follows reads port 1, which the test uses to
        // make the load fail.
        activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("Port", "1").commit();
        shadowOf(activity).clickMenuItem(R.id.menu_main_refresh);
        Shop.waitFor("the failed refresh", () -> wip.getAdapter() != null);
        assertEquals("a failed refresh keeps the orders shown", 2, wip.getAdapter().getCount());
    }

    @Test
    public void displayOptionsSortAndFilterByTechnicianAndOrderType() {
        Shop.order();
        estimate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(activity, 2);

        // Sort option 0 lists the customers by last name.
        display(activity, options -> pick(options, R.id.SortByEditText, 0));
        assertEquals(Arrays.asList("Adams, Avery", "Miller, Jordan"), customers(loaded(activity, 2)));
        // Technician item 1 keeps only orders with that technician; the estimate has none, so one
        // row is left.
        display(activity, options -> pick(options, R.id.TechnicianEditText, 1));
        assertEquals(Arrays.asList("Miller, Jordan"), customers(loaded(activity, 1)));
        display(activity, options -> {
            // Technician item 0 lifts that filter again, and unchecking Approved drops order 1,
            // leaving the estimate.
            pick(options, R.id.TechnicianEditText, 0);
            ((CheckBox) options.findViewById(R.id.ApprovedCheckBox)).setChecked(false);
        });
        assertEquals(Arrays.asList("Adams, Avery"), customers(loaded(activity, 1)));
    }

    @Test
    public void lockedOrderAsksBeforeItOpens() {
        Shop.order();
        // The lock row names another computer, which makes opening order 1 ask first.
        Shop.sql("INSERT INTO SM.Lock (RepairOrderID, ComputerName) VALUES (1, 'FRONT-DESK')");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView wip = loaded(activity, 1);
        wip.performItemClick(null, 0, 0);
        Shop.waitFor("the lock warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Locked Record", shadowOf(locked).getTitle().toString());
        // The negative button cancels: nothing is started, and the next tap must show a fresh
        // dialog.
        locked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        wip.performItemClick(null, 0, 0);
        // Compared with the first dialog object, which stays the latest until the second is shown.
        Shop.waitFor("the second warning", () -> ShadowAlertDialog.getLatestAlertDialog() != locked);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", opened(activity).getStringExtra("RepairOrderID"));
    }

    /** The work order screen started after the lock check. */
    private static Intent opened(MainActivity activity) {
        Shop.waitFor("the work order", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Estimate 2 of Avery Adams (2020 Honda Civic, plate XYZ987), no technician. */
    private static void estimate() {
        // Both ? parameters are CIVIC: one is the vehicle's uniqueid, the other the order's
        // VehicleID, tying the status-20 estimate to that vehicle with no technician.
        Shop.sql("INSERT INTO Customer (LocationID, FirstName, LastName) VALUES (1, 'Avery', 'Adams');"
                + "INSERT INTO customervehicle (uniqueid, CustID, LocationID, [Year], Make, Model, License) VALUES (?, 2, 1, '2020', 'Honda', 'Civic', 'XYZ987');"
                + "INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID) VALUES (1, 2, ?, 20)", CIVIC, CIVIC);
    }

    private static ListView loaded(MainActivity activity, int orders) {
        ListView wip = activity.findViewById(R.id.WIPList);
        // Checking the exact count, not just an adapter, keeps a stale adapter from an earlier
        // load from passing.
        Shop.waitFor(orders + " orders", () -> wip.getAdapter() != null && wip.getAdapter().getCount() == orders);
        return wip;
    }

    private static List<String> customers(ListView wip) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < wip.getAdapter().getCount(); i++) {
            names.add(((TextView) wip.getAdapter().getView(i, null, wip).findViewById(R.id.CustomerTextView)).getText().toString());
        }
        return names;
    }

    /** Opens the display options, changes them, OK. */
    private static void display(MainActivity activity, Consumer<AlertDialog> change) {
        shadowOf(activity).clickMenuItem(R.id.menu_main_display);
        // The latest dialog may still be an older list, so the wait also needs the options layout
        // containing SortByEditText.
        Shop.waitFor("the display options", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SortByEditText) != null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        change.accept(options);
        // OK applies the options; callers then wait through loaded() for the reloaded list.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pick(AlertDialog options, int field, int item) {
        // Each option field opens its own list dialog; the item is picked in that newest dialog
        // while the options dialog stays open.
        options.findViewById(field).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}
