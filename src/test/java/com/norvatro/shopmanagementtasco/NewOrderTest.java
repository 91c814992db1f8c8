/*
 * Exercises starting a repair order from the search screen. A text search or a scanned VIN picks a
 * customer and vehicle, and the screen hands them back to MainActivity, which inserts an SrHeader
 * estimate and opens WorkOrderActivity. Other cases add a new customer or vehicle from the menu.
 * Failures are forced by setting the port to 1 or by adding CHECK constraints that reject the
 * inserted rows. Each helper acts on a view and then polls with Shop.waitFor until the background
 * work shows its effect.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {

    @Test
    public void searchedVehicleStartsAnEstimateThatOpens() {
        Shop.order();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_new_order);
        Intent started = shadowOf(main).getNextStartedActivity();
        StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class, started).setup().get();

        // Mill matches two rows here: row 0 is the customer, and row 1 is that customer's vehicle,
        // showing its licence and VIN.
        ListView found = search(search, "Mill");
        assertEquals(2, found.getAdapter().getCount());
        TextView vehicle = found.getAdapter().getView(1, null, found).findViewById(R.id.VehicleSubTextView);
        assertEquals("LICENSE: ABC1234  VIN: 1FTFW1E58JFA12345", vehicle.getText().toString());
        tap(found, 0);
        assertFalse("a customer alone cannot start", search.findViewById(R.id.StartOrderStartButton).isEnabled());
        tap(found, 1);
        search.findViewById(R.id.StartOrderStartButton).performClick();
        // Robolectric does not deliver a finished activity's result to its caller, so the search
        // result intent is passed to MainActivity by hand.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        Shop.waitFor("the work order", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkOrderActivity.class.getName(), order.getComponent().getClassName());
        // The new estimate gets id 2 with type EST, and the SQL check confirms that the row was
        // written with StatusID 20 for customer 1 and the chosen vehicle.
        assertEquals("2", order.getStringExtra("RepairOrderID"));
        assertEquals("EST", order.getStringExtra("Type"));
        assertEquals(Shop.VEHICLE, order.getStringExtra("VehicleID"));
        assertEquals("1", Shop.value("SELECT COUNT(*) FROM SrHeader WHERE SrOrderId = 2 AND StatusID = 20 AND CustID = 1 AND VehicleID = ?", Shop.VEHICLE));

        // Port 1 makes later service calls fail, so both the search and the insert below must end
        // in an error toast.
        main.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("Port", "1").commit();
        StartOrderSearchActivity failed = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
        ((EditText) failed.findViewById(R.id.StartOrderSearchEditText)).setText("Mill");
        fails(() -> failed.findViewById(R.id.StartOrderSearchButton).performClick());
        assertNull("a failed search shows no result list", ((ListView) failed.findViewById(R.id.StartOrderSearchListView)).getAdapter());
        shadowOf(main).clickMenuItem(R.id.menu_main_new_order);
        Intent again = shadowOf(main).getNextStartedActivity();
        // Reuses the earlier search's result intent; with the service unreachable the insert
        // fails, and no WorkOrderActivity may be started afterwards.
        fails(() -> shadowOf(main).receiveResult(again, Activity.RESULT_OK, shadowOf(search).getResultIntent()));
        assertNull("a failed insert opens no earlier order", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scannedVinStartsTheOrderAtOnce() {
        Shop.order();
        StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
        ((Spinner) search.findViewById(R.id.StartOrderSearchSpinner)).setSelection(2);
        // Runs pending main-looper work so the spinner's new selection takes effect before the
        // scan button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.StartOrderScanVINButton).performClick();
        Intent scanner = shadowOf(search).getNextStartedActivity();
        shadowOf(search).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "I1FTFW1E58JFA12345"));

        Shop.waitFor("the order to start", search::isFinishing);
        assertEquals(Shop.VEHICLE, shadowOf(search).getResultIntent().getStringExtra("VehicleID"));
    }

    @Test
    public void newCustomerAndNewVehicleAreAddedForTheOrder() {
        Shop.order();
        StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
        // The new-customer menu item needs no search: it inserts a customer and a vehicle, then
        // finishes with both in the result.
        shadowOf(search).clickMenuItem(R.id.action_start_order_new_customer);
        Shop.waitFor("the new customer's order", search::isFinishing);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("NEW VEHICLE", result.getStringExtra("Vehicle"));
        assertEquals("NEW CUSTOMER", Shop.value("SELECT LastName FROM Customer WHERE CustID = ?", result.getStringExtra("CustID")));
        // The new vehicle must belong to the newly inserted customer.
        assertEquals(result.getStringExtra("CustID"), vehicleOwner(result));

        StartOrderSearchActivity again = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
        // Row 0 of the Miller search is the customer, so the vehicle added next must be owned by
        // CustID 1.
        tap(search(again, "Miller"), 0);
        shadowOf(again).clickMenuItem(R.id.action_start_order_new_vehicle);
        Shop.waitFor("the new vehicle's order", again::isFinishing);
        assertEquals("1", vehicleOwner(shadowOf(again).getResultIntent()));
    }

    @Test
    public void failedCustomerOrVehicleInsertStartsNoOrder() {
        Shop.order();
        StartOrderSearchActivity search = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
        ListView found = search(search, "Miller");
        // The constraint rejects the customer row that the menu action inserts, so the screen must
        // show an error and stay open.
        Shop.sql("ALTER TABLE Customer ADD CONSTRAINT NoNewCustomer CHECK (LastName <> 'NEW CUSTOMER')");
        tap(found, 0);
        fails(() -> shadowOf(search).clickMenuItem(R.id.action_start_order_new_customer));
        assertFalse("no customer was added", search.isFinishing());
        // The test expects this check to reject the new vehicle row, which means that row is
        // inserted without a year.
        Shop.sql("ALTER TABLE customervehicle ADD CONSTRAINT NoNewVehicle CHECK ([Year] IS NOT NULL)");
        tap(found, 1);
        fails(() -> shadowOf(search).clickMenuItem(R.id.action_start_order_new_vehicle));
        assertFalse("no vehicle was added", search.isFinishing());
    }

    /** Runs the action, waits for its error toast, then lets what would follow it happen. */
    private static void fails(Runnable action) {
        // The toast count is taken first so that only a toast shown by this action satisfies the
        // wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        Shop.waitFor("the error", () -> ShadowToast.shownToastCount() > shown);
        // A fixed 500 ms pause polled through waitFor, rather than a condition, because the caller
        // then asserts that nothing more happened after the error (no finish, no activity start).
        long settled = System.currentTimeMillis() + 500;
        Shop.waitFor("the steps after it", () -> System.currentTimeMillis() > settled);
    }

    private static ListView search(StartOrderSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.StartOrderSearchEditText)).setText(text);
        search.findViewById(R.id.StartOrderSearchButton).performClick();
        ListView found = search.findViewById(R.id.StartOrderSearchListView);
        Shop.waitFor("the search results", () -> found.getAdapter() != null);
        return found;
    }

    private static void tap(ListView list, int row) {
        // performItemClick needs a row view, so one is built from the adapter; position and id are
        // both passed as row, as a real tap would report.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static String vehicleOwner(Intent result) {
        // The result carries the vehicle's uniqueid as text, so the column is cast to VARCHAR(36)
        // before comparing.
        return Shop.value("SELECT CustID FROM customervehicle WHERE CAST(uniqueid AS VARCHAR(36)) = ?", result.getStringExtra("VehicleID"));
    }
}
