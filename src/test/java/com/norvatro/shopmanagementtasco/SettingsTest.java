/*
 * Drives the settings page of MainActivity and checks both what it shows and what it writes to the
 * "MySettings" shared preferences. Each test opens the page through the navigation drawer, then
 * acts through scanner results, typed fields, list dialogs or the options menu. Saved values are
 * read only after controller.pause().stop(), because the page is expected to write its fields when
 * the activity stops. The helpers open, scan and status hold the drawer, scanner and dialog steps
 * that the tests share.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void scannedAndTypedSettingsAreSavedOnStopAndMenuShowsTheChangeLog() {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can later pause and stop it, which is when the values are expected to reach the
        // preferences.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = open(controller.get(), 4);

        // Plain text that is not a JSON object must give the error toast; the next scan is a JSON
        // object whose IP, Database and KeyTag values are later read back under the keys
        // IpAddress, Database and KeyTagComputer.
        scan(activity, "not a settings code");
        assertEquals("There was a problem getting the settings data.", ShadowToast.getTextOfLatestToast());
        scan(activity, "{\"IP\":\"10.0.0.5\",\"Port\":\"1500\",\"Database\":\"ShopTwo\",\"Lube\":\"LUBE-PC\",\"KeyTag\":\"KEY-PC\"}");
        assertTrue(ShadowToast.showedToast("Your settings were added successfully."));
        ((EditText) activity.findViewById(R.id.SettingsReportProComputerEditText)).setText("OFFICE-PC");
        // The ReportPro computer is typed rather than scanned, so a single stop has to save both
        // kinds of input.
        shadowOf(activity).clickMenuItem(R.id.action_settings_change_log);
        // Only the start of the change log message is compared, so entries added below the first
        // do not break the test.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.9"));
        controller.pause().stop();

        // Mode 0 is Context.MODE_PRIVATE; reading after the stop checks what the page wrote, not
        // what its fields show.
        SharedPreferences settings = activity.getSharedPreferences("MySettings", 0);
        assertEquals("10.0.0.5", settings.getString("IpAddress", ""));
        assertEquals("ShopTwo", settings.getString("Database", ""));
        assertEquals("KEY-PC", settings.getString("KeyTagComputer", ""));
        assertEquals("OFFICE-PC", settings.getString("ReportProComputer", ""));
    }

    @Test
    public void chosenLocationIsStoredAndSelectsTheOrders() {
        Shop.order();
        // Location 2 gets its own customer and one order, so once it is chosen the order list
        // should hold that single order and not order 1.
        Shop.sql("INSERT INTO Location (LocationID, Description, Phone) VALUES (2, 'North Yard', '(555) 765-4321');"
                + "INSERT INTO Customer (LocationID, FirstName, LastName) VALUES (2, 'Casey', 'Brooks');"
                + "INSERT INTO SrHeader (LocationID, CustID, StatusID) VALUES (2, 2, 30)");
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup().get(), 4);

        activity.findViewById(R.id.SettingsLocationEditText).performClick();
        // The location list is loaded in the background, so the test waits for the dialog instead
        // of reading it straight after the click.
        Shop.waitFor("the locations", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second entry; with locations 1 and 2 in the table, the added location is
        // expected after the one from Shop.order.
        assertEquals("North Yard", locations.getListView().getAdapter().getItem(1));
        shadowOf(locations).clickOnItem(1);
        // The preference keeps the location's id as a string, while the field shows its
        // description.
        assertEquals("2", activity.getSharedPreferences("MySettings", 0).getString("LocationID", ""));
        assertEquals("North Yard", ((EditText) activity.findViewById(R.id.SettingsLocationEditText)).getText().toString());

        // Drawer item 1 is the page holding R.id.WIPList; it is opened after the choice, so its
        // load uses the stored LocationID and yields one row.
        open(activity, 1);
        ListView wip = activity.findViewById(R.id.WIPList);
        Shop.waitFor("the orders", () -> wip.getAdapter() != null);
        assertEquals(1, wip.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row, so the customer text can be read
        // without the list being laid out; names show last name first.
        assertEquals("Brooks, Casey", ((TextView) wip.getAdapter().getView(0, null, wip).findViewById(R.id.CustomerTextView)).getText().toString());
    }

    @Test
    public void orderStatusesAreChosenFromTheShopsStatusesAndSavedOnStop() {
        Shop.order();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = open(controller.get(), 4);
        // Statuses are listed by name; with the four from Shop.order the order is Appointment,
        // Approved, Estimate, Invoiced, so position 2 is Estimate and position 3 is Invoiced.
        assertEquals("Estimate", status(activity, R.id.SettingsStatusMultiPointEditText, 2));
        assertEquals("Invoiced", status(activity, R.id.SettingsStatusEstimateCompletedEditText, 3));
        controller.pause().stop();

        SharedPreferences settings = activity.getSharedPreferences("MySettings", 0);
        assertEquals("Estimate", settings.getString("StatusMultiPoint", ""));
        assertEquals("Invoiced", settings.getString("StatusEstimateCompleted", ""));
        // A fresh activity must show the saved status in its field, proving the value made the
        // full round trip through the preferences.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Invoiced", ((EditText) open(controller.get(), 4).findViewById(R.id.SettingsStatusEstimateCompletedEditText)).getText().toString());
    }

    /** Taps a status field, picks a status of the list (in name order), returns the field's text. */
    private static String status(MainActivity activity, int field, int item) {
        // The dialog shown before the click is kept so the wait ends only on a new one; after the
        // first pick, a plain not-null check would pass at once on the old dialog.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(field).performClick();
        Shop.waitFor("the statuses", () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog statuses = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Status", shadowOf(statuses).getTitle().toString());
        shadowOf(statuses).clickOnItem(item);
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    /**
     * Clicks the drawer row with position and id both set to drawerItem, then idles the main
     * looper so whatever the click posted runs before the caller looks up views; the same activity
     * is returned for chaining.
     */
    private static MainActivity open(MainActivity activity, int drawerItem) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, drawerItem, drawerItem);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void scan(MainActivity activity, String code) {
        // The button is expected to start another activity; the helper takes that intent and
        // answers it with RESULT_OK and the code as the SCAN_RESULT extra.
        activity.findViewById(R.id.QuickSettingsButton).performClick();
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }
}
