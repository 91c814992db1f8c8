/*
 * Tests WorkOrderActivity across its tabs, mostly opened on order 1 with the extras a tapped list
 * row would pass. Loads and saves run in the background, so checks go through waiting helpers:
 * list() for a row count, dialog() for the next showing dialog, await() for database rows compared
 * as text, toast() for a toast prefix and settle() for the AsyncTask pool to drain. Saves are
 * triggered by controller.pause().stop(), and back() replays the lifecycle of returning from a
 * started screen such as RecommendationActivity. open() sets the controller and activity fields
 * that the helpers read, so it must run before them.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standins.StandIns;

/** The tabs of an open order: customer, vehicle, order, history, inspection. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTabsTest {
    /**
     * Set by open() and used by back() and the stop-based saves; the test without a customer
     * builds its activity without it.
     */
    private ActivityController<WorkOrderActivity> controller;
    private WorkOrderActivity activity;

    /** Opens order 1 with the extras the work in progress list gives, on tab 0 (customer) to 4 (inspection). */
    private void open(int tab) {
        // These extras mirror a tapped list row for order 1 of customer 1 and the vehicle from
        // Shop.order.
        Intent intent = new Intent().putExtra("RepairOrderID", "1").putExtra("CustID", "1").putExtra("VehicleID", Shop.VEHICLE)
                .putExtra("WorkOrder", "1").putExtra("Type", "RO").putExtra("Customer", "Miller, Jordan").putExtra("Vehicle", "2018 Ford F-150");
        controller = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
        activity = controller.get();
        // Selecting through the action bar moves the pager to that tab; these numbers hold only
        // when the order has a customer.
        activity.getActionBar().setSelectedNavigationItem(tab);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The started screen's class and the given extras. */
    private static String screen(Intent intent, String... extras) {
        // The regex keeps the simple class name, then each extra follows after a space;
        // LaborActivity with LineItemID 2 and IsEditable true gives "LaborActivity 2 true".
        StringBuilder shown = new StringBuilder(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        for (String extra : extras) {
            shown.append(' ').append(intent.getExtras().get(extra));
        }
        return shown.toString();
    }

    private ListView list(int id, int count) {
        ListView list = activity.findViewById(id);
        // Waits for this exact count, so a list still showing an earlier load is not read.
        Shop.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String cell(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with no view and id 0, since no touch is
        // simulated.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private static String rows(String sql) {
        // deepToString writes null as "null" and an empty string as nothing, so one row with an
        // empty Ext reads like "[[Cell, 5552019999, ]]".
        return Arrays.deepToString(Shop.sql(sql).toArray());
    }

    private static void await(String sql, String rows) {
        // Polls the query until its text matches, for rows written by background saves.
        Shop.waitFor(rows, () -> rows(sql).equals(rows));
    }

    /** The next dialog shown after the given one. */
    private static AlertDialog dialog(AlertDialog previous) {
        // A new dialog must also be showing, since the previous one remains the latest until the
        // next is displayed.
        Shop.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String items(AlertDialog dialog) {
        List<Object> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        // Items are joined in adapter order, e.g. "[OK, TX]" for the states.
        return items.toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void toast(String start) {
        // String.valueOf turns a missing toast into "null", so the prefix check cannot throw.
        Shop.waitFor(start, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
    }

    /** Runs the main looper until no background task is queued or running. */
    private static void settle() {
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor; the work is done once no thread
        // is active and nothing is queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Shop.waitFor("the background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    @Test
    public void tabsFollowThePagesWhenTheOrderHasNoCustomer() {
        Shop.order();
        // CustID "0" and an empty Customer open the order without a customer, so the customer tab
        // is absent.
        Intent intent = new Intent().putExtra("RepairOrderID", "1").putExtra("CustID", "0").putExtra("VehicleID", Shop.VEHICLE)
                .putExtra("WorkOrder", "1").putExtra("Type", "RO").putExtra("Customer", "").putExtra("Vehicle", "2018 Ford F-150");
        activity = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().get();
        settle();
        // Without the customer tab the activity starts on the order tab.
        assertEquals("ORDER", activity.getActionBar().getSelectedTab().getText());
        activity.getActionBar().setSelectedNavigationItem(3);
        // Tab index 3 is the inspection tab while the pager shows page 4, and pager page 1 selects
        // the vehicle tab: tab and page numbers differ by the missing customer page.
        assertEquals("INSPECTION 4", activity.getActionBar().getSelectedTab().getText() + " " + activity.mViewPager.getCurrentItem());
        activity.mViewPager.setCurrentItem(1);
        assertEquals("VEHICLE", activity.getActionBar().getSelectedTab().getText());
    }

    @Test
    public void failedLoadsSaveNothingOverTheCustomerVehicleAndOrderOnStop() {
        Shop.order();
        // Port 1 makes the loads fail; the original value is restored before the stop, so a save
        // of the unloaded fields would go through and change these rows.
        String port = RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", 0).getString("Port", "");
        RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", 0).edit().putString("Port", "1").commit();
        open(1);
        settle();
        activity.getSharedPreferences("MySettings", 0).edit().putString("Port", port).commit();
        controller.pause().stop();
        settle();
        // Every value is the one Shop.order inserted.
        assertEquals("[[Miller, 12 Elm St, 1FTFW1E58JFA12345, ABC1234, 48210]]",
                rows("SELECT c.LastName, c.Address, v.Vin, v.License, h.MileageIn FROM Customer c, customervehicle v, SrHeader h"));
    }

    // The customer tab

    @Test
    public void customerLoadsMapsTextsFillsCityFromZipAndSavesOnStop() {
        Shop.order();
        // Lets the zip typed below look up its city and state.
        Shop.sql("INSERT INTO Zipcode (Zipcode, City, State) VALUES ('73301', 'Austin', 'TX')");
        open(0);
        Shop.waitFor("the customer", () -> text(R.id.CustomerFirstNameEditText).equals("Jordan"));
        // The contact list has three rows; row 2 holds the Cell number from Shop.order, and row 0
        // is filled later as Home.
        assertEquals("5552013344", cell(list(R.id.ContactListView, 3), 2, R.id.PhoneNumTextView));
        menu(R.id.menu_customer_map_address);
        // The geo URI joins address, city, state and zip with spaces after q=.
        assertEquals("geo:0,0?q=12 Elm St Tulsa OK 74101", started().getData().toString());
        menu(R.id.menu_customer_text_message);
        assertEquals("TextMessageActivity 1", screen(started(), "CustID"));

        // Focus goes to the zip field and then away; the city is only expected once focus leaves
        // it.
        activity.findViewById(R.id.CustomerZipEditText).requestFocus();
        type(R.id.CustomerZipEditText, "73301");
        activity.findViewById(R.id.CustomerLastNameEditText).requestFocus();
        Shop.waitFor("the city of the zip", () -> text(R.id.CustomerCityEditText).equals("Austin"));
        type(R.id.CustomerLastNameEditText, "Millers");
        controller.pause().stop();
        await("SELECT LastName, City, State, ZipCode FROM Customer", "[[Millers, Austin, TX, 73301]]");
        // The header follows the saved name, last name first.
        assertEquals("Millers, Jordan", text(R.id.CustomerTextView));
    }

    @Test
    public void phoneDialogUpdatesAPhoneAndAddsAMissingOne() {
        Shop.order();
        open(0);
        ListView phones = list(R.id.ContactListView, 3);
        shadowOf(phones).performItemClick(2);
        AlertDialog cell = dialog(null);
        EditText number = cell.findViewById(R.id.PhoneNumberEditText);
        assertEquals("5552013344", number.getText().toString());
        // The dashes are dropped on save, so the number is stored as digits only.
        number.setText("555-201-9999");
        ok(cell);
        // Row 0 has no phone yet, so its OK inserts a new Home row with extension 12.
        shadowOf(phones).performItemClick(0);
        AlertDialog home = dialog(cell);
        ((EditText) home.findViewById(R.id.PhoneNumberEditText)).setText("5553004000");
        ((EditText) home.findViewById(R.id.PhoneExtEditText)).setText("12");
        ok(home);
        await("SELECT Description, PhoneNum, Ext FROM CustomerPhone ORDER BY PhoneID", "[[Cell, 5552019999, ], [Home, 5553004000, 12]]");
        // The reloaded list must show the new Home number in row 0.
        Shop.waitFor("the listed home phone", () -> cell(list(R.id.ContactListView, 3), 0, R.id.PhoneNumTextView).equals("5553004000"));
    }

    // The vehicle tab

    private void openVehicle() {
        // Registers the CATWCFService address on localhost at StandIns.port, so vehicle-tab calls
        // made under that service name go to that local address.
        Shop.sql("INSERT INTO ServiceAddress (ServiceName, ServiceUrl) VALUES ('CATWCFService', ?)", "http://localhost:" + StandIns.port + "/CATWCFService.svc");
        open(1);
        // The vehicle summary text is the sign that the tab has loaded.
        Shop.waitFor("the vehicle", () -> text(R.id.VehicleDetailsTextView).startsWith("2018 Ford F-150"));
    }

    @Test
    public void vehicleLoadsWithTheStatesAndEditsAreSavedOnStop() {
        Shop.order();
        openVehicle();
        // LicenseStateId 2 from Shop.order is shown by its abbreviation from the State table.
        assertEquals("1FTFW1E58JFA12345 TX", text(R.id.VehicleVinEditText) + " " + text(R.id.VehicleLicenseStateEditText));
        activity.findViewById(R.id.VehicleLicenseStateEditText).performClick();
        AlertDialog states = dialog(null);
        // States are listed in table order; item 0 stores LicenseStateId 1 on stop while License
        // stays unchanged.
        assertEquals("[OK, TX]", items(states));
        shadowOf(states).clickOnItem(0);
        type(R.id.VehicleUnitNoEditText, "T-7");
        type(R.id.VehicleMemoEditText, "Fleet truck");
        controller.pause().stop();
        await("SELECT UnitNo, Memo, LicenseStateId, License FROM customervehicle", "[[T-7, Fleet truck, 1, ABC1234]]");
    }

    @Test
    public void decodeVinStoresYearMakeAndModel() {
        Shop.order();
        openVehicle();
        // An eight-character VIN is refused at once, so its toast is read without waiting; the
        // full seventeen-character VIN is decoded in the background and its toast awaited.
        type(R.id.VehicleVinEditText, "1FTFW1E5");
        menu(R.id.action_vehicle_decode_vin);
        assertEquals("This VIN could not be decoded", ShadowToast.getTextOfLatestToast());

        type(R.id.VehicleVinEditText, "1FTEW1EP7KFA00001");
        menu(R.id.action_vehicle_decode_vin);
        toast("VIN decoded");
        // Decoding also stores the engine text and the make, model and engine ids.
        assertEquals("[[1FTEW1EP7KFA00001, 2019, Ford, F-150, 2.7L V6 Turbo, 54, 1541, 2701]]",
                rows("SELECT Vin, [Year], Make, Model, Engine, MakeId, ModelId, EngineId FROM customervehicle"));
        // The header text follows the decoded year, make and model.
        assertEquals("2019 Ford F-150", text(R.id.VehicleTextView));
    }

    @Test
    public void scannedVinReplacesTheOldOneOnceConfirmed() {
        Shop.order();
        openVehicle();
        menu(R.id.action_vehicle_scan_vin);
        Intent scan = started();
        assertEquals("ZBarScannerActivity", screen(scan));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a vin"));
        // A result that is not a VIN gives this toast and no dialog.
        assertEquals("There was a problem scanning the VIN", ShadowToast.getTextOfLatestToast());

        menu(R.id.action_vehicle_scan_vin);
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1HGCV1F34KA004512"));
        AlertDialog replace = dialog(null);
        // A valid VIN asks before replacing and shows the old one; only OK stores it with its
        // decoded vehicle.
        assertTrue(shadowOf(replace).getMessage().toString().contains("Old VIN: 1FTFW1E58JFA12345"));
        ok(replace);
        await("SELECT Vin, [Year], Make, Model FROM customervehicle", "[[1HGCV1F34KA004512, 2019, Honda, Accord]]");
    }

    @Test
    public void licencePlateIsDecodedToAVinAndItsVehicle() {
        Shop.order();
        openVehicle();
        type(R.id.VehicleLicenseEditText, "GHT552");
        menu(R.id.action_vehicle_decode_license);
        // The first plate cannot be decoded; the second yields state 2, a VIN and its vehicle.
        toast("License was unable to be decoded");

        type(R.id.VehicleLicenseEditText, "KTM4421");
        menu(R.id.action_vehicle_decode_license);
        await("SELECT License, LicenseStateId, Vin, Make, Model FROM customervehicle", "[[KTM4421, 2, 1HGCV1F34KA004512, Honda, Accord]]");
        assertEquals("1HGCV1F34KA004512", text(R.id.VehicleVinEditText));
    }

    @Test
    public void vehiclePictureIsUploadedAndLinked() throws Exception {
        Shop.order();
        openVehicle();
        menu(R.id.action_add_vehicle_image);
        Intent camera = started();
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written at the name the camera intent asked for under the pictures
        // directory; bytes -1 and -40 are 0xFF 0xD8, the JPEG start.
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment()).toPath(), new byte[] {-1, -40, 1, 2});
        // RESULT_OK comes with no data, since the picture already sits at the requested output.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // String.valueOf turns a missing row into "null", which cannot be a key, so the wait holds
        // until the upload is both stored and linked.
        Shop.waitFor("the linked picture", () -> StandIns.images.size() == 1
                && StandIns.images.containsKey(String.valueOf(Shop.value("SELECT ImageUnique FROM BOT_Mobile_VehicleImage"))));
    }

    @Test
    public void recommendationsAreListedEditedAndDeleted() {
        Shop.order();
        // One category and one dated recommendation for the vehicle from Shop.order.
        Shop.sql("INSERT INTO RecommendationCategory (CategoryID, Description) VALUES (4, 'Brakes'); INSERT INTO VehicleRecommendation"
                + " (VehicleID, CategoryID, RecommendDate, RecommendText) VALUES (?, 4, DATE '2025-03-14', 'Front pads at 3mm')", Shop.VEHICLE);
        openVehicle();
        ListView recs = list(R.id.RecommendationsListView, 1);
        // The vehicle tab title gets an asterisk when the vehicle has recommendations.
        assertEquals("VEHICLE*", activity.getActionBar().getTabAt(1).getText().toString());
        assertEquals("Front pads at 3mm", cell(recs, 0, R.id.DescriptionTextView));

        shadowOf(recs).performItemClick(0);
        // The tap started RecommendationActivity; it is built here from that intent.
        RecommendationActivity screen = Robolectric.buildActivity(RecommendationActivity.class, started()).setup().get();
        ((EditText) screen.findViewById(R.id.RecommendationTextEditText)).setText("Front pads at 2mm");
        StandIns.executeDelay = 300;
        shadowOf(screen).clickMenuItem(R.id.action_recommendation_add);
        // Returning to the order makes it reload the list with the edited text.
        back();
        Shop.waitFor("the edited recommendation", () -> cell(recs, 0, R.id.DescriptionTextView).equals("Front pads at 2mm"));
        // The edit keeps id, category and date and changes only the text.
        assertEquals("[[1, 4, 2025-03-14, Front pads at 2mm]]", rows("SELECT RecommendationID, CategoryID, RecommendDate, RecommendText FROM VehicleRecommendation"));

        // Long press and OK delete; list with 0 waits for the emptied list before the table is
        // read.
        longPress(recs, 0);
        ok(dialog(null));
        list(R.id.RecommendationsListView, 0);
        assertEquals("[[0]]", rows("SELECT COUNT(*) FROM VehicleRecommendation"));
    }

    /** Back on the order from a screen it started. */
    private void back() {
        // Replays the lifecycle of an activity hidden by another screen and shown again.
        controller.pause().stop().restart().start().resume();
    }

    @Test
    public void newRecommendationNeedsCategoryAndTextTakesAStandardNoteAndIsListedOnReturn() {
        Shop.order();
        Shop.sql("INSERT INTO RecommendationCategory (CategoryID, Description) VALUES (4, 'Brakes'), (6, 'Tires');"
                + "INSERT INTO SM.StandardNotes (Description, [Text]) VALUES ('Wipers', 'Replace wiper blades'), ('Rotation', 'Rotate tires')");
        openVehicle();
        menu(R.id.action_vehicle_add_recommendation);
        Intent intent = started();
        // A new recommendation gets the VehicleID and an empty RecommendationID.
        assertEquals("RecommendationActivity " + Shop.VEHICLE + " ", screen(intent, "VehicleID", "RecommendationID"));
        RecommendationActivity screen = Robolectric.buildActivity(RecommendationActivity.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_recommendation_add);
        // A save with no category and no text is refused with this toast.
        assertEquals("You must complete all of the fields before saving a recommendation", ShadowToast.getTextOfLatestToast());

        // A touch down on the category field opens its list.
        screen.findViewById(R.id.RecommendationCategoryEditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog categories = dialog(null);
        // Item 1 is the second category, id 6, which the saved row must carry.
        shadowOf(categories).clickOnItem(1);
        shadowOf(screen).clickMenuItem(R.id.action_recommendation_standard_note);
        AlertDialog notes = dialog(categories);
        // Standard notes are listed by description; picking one puts its text in the field.
        assertEquals("[Rotation, Wipers]", items(notes));
        shadowOf(notes).clickOnItem(0);
        assertEquals("Rotate tires", ((EditText) screen.findViewById(R.id.RecommendationTextEditText)).getText().toString());
        ((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(2025, 5, 1);
        StandIns.executeDelay = 300;
        shadowOf(screen).clickMenuItem(R.id.action_recommendation_add);
        // A complete save finishes the screen.
        assertTrue(screen.isFinishing());
        back();
        assertEquals("Rotate tires", cell(list(R.id.RecommendationsListView, 1), 0, R.id.DescriptionTextView));
        assertEquals("[[" + Shop.VEHICLE + ", 6, 2025-06-01, Rotate tires]]", rows("SELECT VehicleID, CategoryID, RecommendDate, RecommendText FROM VehicleRecommendation"));
    }

    @Test
    public void repairInformationOpensTheChosenSiteWithTheVinOnTheClipboard() {
        Shop.order();
        openVehicle();
        menu(R.id.action_vehicle_repair_info);
        // No repair site is enabled in the preferences yet.
        assertEquals("You must select atleast one repair in the Mobile Manager settings screen", ShadowToast.getTextOfLatestToast());

        // Each boolean enables one site; both are then listed in this order.
        activity.getSharedPreferences("MySettings", 0).edit().putBoolean("RepairProDemand", true).putBoolean("RepairAllData", true).commit();
        menu(R.id.action_vehicle_repair_info);
        AlertDialog sites = dialog(null);
        assertEquals("[ProDemand, AllData]", items(sites));
        shadowOf(sites).clickOnItem(1);
        // Picking a site opens its page and copies the VIN to the clipboard.
        assertEquals("https://my.alldata.com/#/home", started().getDataString());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1FTFW1E58JFA12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // The order tab

    private ListView openOrder(int lines) {
        open(2);
        // The odometer value 48210 shows the order has loaded; its list holds the job header,
        // labor and part rows.
        Shop.waitFor("the order", () -> text(R.id.OrderOdometerInEditText).equals("48210"));
        return list(R.id.OrderList, lines);
    }

    @Test
    public void orderLoadsRefreshesOpensLinesAndSignatureAndSavesTheOdometerOnStop() {
        Shop.order();
        ListView lines = openOrder(3);
        assertEquals("Dana Price / Luis Ortega", text(R.id.OrderSvcWriterEditText) + " / " + text(R.id.OrderTechEditText));
        assertEquals("OIL CHANGE", cell(lines, 0, R.id.HeaderTitleLabel));
        // Row 1 is the labor line, shown in upper case with its type label.
        assertEquals("REPLACE ENGINE OIL LABOR", cell(lines, 1, R.id.HeaderDescriptionTextView) + " " + cell(lines, 1, R.id.LineTypeTextView));

        // Two note lines (LineType 5); the second holds an inspection report link, so tapping it
        // opens the link while the first opens NoteActivity.
        Shop.sql("INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description) VALUES (1, 1, 5, 'Customer waiting'), (1, 1, 5, 'Multipoint Inspection Report: https://short.example/1')");
        menu(R.id.action_refresh);
        ListView refreshed = list(R.id.OrderList, 5);
        // Rows 1 to 3 are line items 2 to 4, opened editable from the order tab.
        String[] screens = {"LaborActivity 2 true", "PartActivity 3 true", "NoteActivity 4 true"};
        for (int i = 1; i <= 3; i++) {
            shadowOf(refreshed).performItemClick(i);
            assertEquals(screens[i - 1], screen(started(), "LineItemID", "IsEditable"));
        }
        shadowOf(refreshed).performItemClick(4);
        assertEquals("https://short.example/1", started().getDataString());
        menu(R.id.action_capture_sig);
        assertEquals("SignatureActivity 1", screen(started(), "RepairOrderID"));

        type(R.id.OrderOdometerInEditText, "48300");
        type(R.id.OrderOdometerOutEditText, "48305");
        controller.pause().stop();
        // Both odometer fields are saved on stop.
        await("SELECT MileageIn, MileageOut FROM SrHeader", "[[48300, 48305]]");
    }

    @Test
    public void promisedDateServiceWriterAndTechnicianAreSet() {
        Shop.order();
        // With writer and technician cleared, only the choices below can set them.
        Shop.sql("UPDATE SrHeader SET ServiceWriterID = NULL, TechnicianID = NULL");
        openOrder(3);
        activity.findViewById(R.id.OrderPromisedEditText).performClick();
        AlertDialog promised = dialog(null);
        ((DatePicker) promised.findViewById(R.id.datePicker)).updateDate(2025, 6, 4);
        ((TimePicker) promised.findViewById(R.id.timePicker)).setCurrentHour(14);
        ((TimePicker) promised.findViewById(R.id.timePicker)).setCurrentMinute(30);
        ok(promised);
        // DatePicker months count from 0, so 6 becomes 07; 14:30 is stored in 24-hour form and
        // shown as 2:30PM.
        await("SELECT PromiseDate FROM SrHeader", "[[2025-07-04 14:30:00]]");
        assertEquals("07/04/2025 2:30PM", text(R.id.OrderPromisedEditText));

        activity.findViewById(R.id.OrderSvcWriterEditText).performClick();
        AlertDialog writers = dialog(promised);
        // Only service writers follow <None>, so the technician from Shop.order is not offered.
        assertEquals("[<None>, Dana Price]", items(writers));
        shadowOf(writers).clickOnItem(1);
        await("SELECT ServiceWriterID FROM SrHeader", "[[1]]");

        activity.findViewById(R.id.OrderTechEditText).performClick();
        AlertDialog techs = dialog(writers);
        // Picking a technician opens a second list of the order's lines to assign.
        shadowOf(techs).clickOnItem(1);
        AlertDialog assign = dialog(techs);
        assertEquals("[Oil Change, Replace engine oil, Oil filter]", items(assign));
        // After this click only the header and labor line take the technician, and the part line
        // stays unassigned.
        shadowOf(assign).clickOnItem(2);
        StandIns.executeDelay = 300;
        ok(assign);
        ListView lines = list(R.id.OrderList, 3);
        assertEquals("[Luis Ortega, Luis Ortega, ]", Arrays.toString(new String[] {cell(lines, 0, R.id.TechnicianTextView),
                cell(lines, 1, R.id.TechnicianTextView), cell(lines, 2, R.id.TechnicianTextView)}));
        // The single header pairs with each line by LineItemID: technician 2 on the header and the
        // first two lines, null on the part.
        await("SELECT h.TechnicianID, d.TechnicianID FROM SrHeader h, SrDetail d ORDER BY LineItemID", "[[2, 2], [2, 2], [2, null]]");
    }

    @Test
    public void cannedJobsAreAddedThroughThePackageService() {
        Shop.order();
        // Registers BoltOnInterfaceService at the local port for the package call.
        Shop.sql("INSERT INTO ServiceAddress (ServiceName, ServiceUrl) VALUES ('BoltOnInterfaceService', ?)", "http://localhost:" + StandIns.port + "/BoltOnInterfaceService.svc");
        // Of the three canned jobs one belongs to location 2 and is not listed; Brake Service, id
        // 2, is first by name and has one line, so adding it brings SrDetail from 3 to 5 rows.
        Shop.sql("INSERT INTO CannedJob (LocationID, Description, Category) VALUES (1, 'Tire Rotation', 'Tires'), (1, 'Brake Service', 'Brakes'), (2, 'Elsewhere', '');"
                + "INSERT INTO CannedJobLine (CannedJobID, LineType, Description, LaborHours) VALUES (2, 0, 'Replace front pads', 1.2)");
        openOrder(3);
        menu(R.id.action_add);
        AlertDialog jobs = dialog(null);
        assertEquals("[Brake Service, Tire Rotation]", items(jobs));
        shadowOf(jobs).clickOnItem(0);
        ok(jobs);
        // two refreshes race after the package is added (a listener's and a delayed one): refresh once it is in
        Shop.waitFor("the package's lines", () -> "5".equals(Shop.value("SELECT COUNT(*) FROM SrDetail")));
        menu(R.id.action_refresh);

        ListView lines = list(R.id.OrderList, 5);
        // The new job's header and line follow the three existing rows.
        assertEquals("BRAKE SERVICE", cell(lines, 3, R.id.HeaderTitleLabel));
        assertEquals("REPLACE FRONT PADS", cell(lines, 4, R.id.HeaderDescriptionTextView));
    }

    @Test
    public void lubeStickerNeedsItsSettingsAndIsPrintedWithKeyTagAndWorkOrder() {
        Shop.order();
        openOrder(3);
        // Without the lube settings and computers, this first print choice only shows the update
        // toast.
        menu(R.id.action_print);
        shadowOf(dialog(null)).clickOnItem(0);
        toast("You must apply the latest update to Lube Sticker Pro");

        // Oil type 2 has 180 days and 7500 miles, which the dialog shows as "Next 180 days or 7500
        // miles".
        Shop.sql("INSERT INTO SharedSettings (LocationID, [Key], [Value]) VALUES (1, 'BOT.LubeSticker.sOilType1', 'Conventional'),"
                + " (1, 'BOT.LubeSticker.sOilType2', 'Synthetic'), (1, 'BOT.LubeSticker.sOilDays2', '180'), (1, 'BOT.LubeSticker.sOilOdom2', '7500')");
        // Each print type is queued for its own computer name from the preferences.
        activity.getSharedPreferences("MySettings", 0).edit().putString("LubeComputer", "LUBE-PC")
                .putString("KeyTagComputer", "DESK-PC").putString("ReportProComputer", "OFFICE-PC").commit();
        menu(R.id.action_print);
        AlertDialog choice = dialog(null);
        shadowOf(choice).clickOnItem(0);
        AlertDialog lube = dialog(choice);
        assertEquals("Next 180 days or 7500 miles", ((TextView) lube.findViewById(R.id.OilType2TextView)).getText().toString());
        ((RadioButton) lube.findViewById(R.id.OilType2RadioButton)).setChecked(true);
        ok(lube);
        // Items 1 and 2 print the key tag and the work order with no further dialog.
        for (int item = 1; item <= 2; item++) {
            menu(R.id.action_print);
            shadowOf(dialog(lube)).clickOnItem(item);
        }
        // The lube row carries order 1, its odometer and interval 2; the key tag row carries the
        // vehicle id; the order row carries the order id.
        await("SELECT PrintType, RecordID, Odometer, IntervalNo, ComputerName FROM PrintQueue ORDER BY PrintQueueID",
                "[[LUBE, 1, 48210, 2, LUBE-PC], [KEYTAG, " + Shop.VEHICLE + ", null, null, DESK-PC], [ORDER, 1, null, null, OFFICE-PC]]");
    }

    @Test
    public void longPressDeclinesJobsAndCompletesLines() {
        Shop.order();
        // Status 40 has the name stored as StatusEstimateCompleted, which the header takes once
        // every line is complete.
        Shop.sql("INSERT INTO SM.RepairOrderStatus (StatusID, StatusDescription) VALUES (40, 'Work Done')");
        ListView lines = openOrder(3);
        activity.getSharedPreferences("MySettings", 0).edit().putString("MobileUserEmployeeID", "2")
                .putString("MobileUserEmployeeName", "Luis Ortega").putString("StatusEstimateCompleted", "Work Done").commit();

        // Long pressing the job header asks to decline; OK sets ItemState 89 and shows the
        // declined label, and a second confirm sets it back to 30.
        longPress(lines, 0);
        AlertDialog decline = dialog(null);
        ok(decline);
        Shop.waitFor("the declined job", () -> "89".equals(Shop.value("SELECT ItemState FROM SrDetail WHERE LineItemID = 1")) && lines.getAdapter().getCount() == 3
                && lines.getAdapter().getView(0, null, lines).findViewById(R.id.DeclinedTextView).getVisibility() == View.VISIBLE);
        longPress(lines, 0);
        ok(dialog(decline));
        await("SELECT ItemState FROM SrDetail WHERE LineItemID = 1", "[[30]]");

        // Labor and part lines complete at once on long press, recording the user's employee id 2;
        // the header keeps status 30 until the last line is done.
        longPress(lines, 1);
        Shop.waitFor("the completed labor", () -> complete(lines, 1));
        assertEquals("[[1, 2, 30]]", rows("SELECT d.IsComplete, d.CompletedByID, h.StatusID FROM SrDetail d, SrHeader h WHERE d.LineItemID = 2"));
        longPress(lines, 2);
        Shop.waitFor("the completed part", () -> complete(lines, 2));
        assertEquals("40", Shop.value("SELECT StatusID FROM SrHeader"));
    }

    private static boolean complete(ListView lines, int position) {
        // The count check keeps a stale list from being read during a reload.
        return lines.getAdapter().getCount() == 3 && ((CheckBox) lines.getAdapter().getView(position, null, lines).findViewById(R.id.DescriptionCheckBox)).isChecked();
    }

    // The history tab

    @Test
    public void historyListsTheVehiclesInvoicedOrdersAndOpensLinesReadOnly() {
        Shop.order();
        // Order 2 is an invoiced order of this vehicle; the next insert adds order 3 for another
        // vehicle, whose line must not be listed.
        Shop.sql("INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID, CreateDate) VALUES (1, 1, ?, 90, TIMESTAMP '2024-11-05 09:00:00')", Shop.VEHICLE);
        // The job header becomes line item 4, so JobID 4 groups the labor and part lines under it.
        Shop.sql("INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID) VALUES (1, 1, NEWID(), 90);"
                + "INSERT INTO SrDetail (SrOrderId, IsJobHeader, Title) VALUES (2, 1, 'Brakes');"
                + "INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, TechnicianID) VALUES (2, 4, 0, 'Replace front pads', 2), (2, 4, 2, 'Brake pads', NULL);"
                + "INSERT INTO SrDetail (SrOrderId, LineType, Description) VALUES (2, 5, 'Squeal on braking'), (3, 0, 'Other car')");
        open(3);
        // Four rows: order 2's job header, labor, part and note; order 1 is not invoiced and order
        // 3 belongs to another vehicle.
        ListView history = list(R.id.HistoryListView, 4);
        // The header shows the order number and its create date as month/day/year.
        assertEquals("RO# 2  11/05/2024", cell(history, 0, R.id.HeaderTitleLabel));
        assertEquals("REPLACE FRONT PADS Luis Ortega", cell(history, 1, R.id.HeaderDescriptionTextView) + " " + cell(history, 1, R.id.TechnicianTextView));

        shadowOf(history).performItemClick(0);
        // Tapping the job header starts nothing.
        assertNull(started());
        // Line items 5 to 7 open read-only from history.
        String[] screens = {"LaborActivity 5 false", "PartActivity 6 false", "NoteActivity 7 false"};
        for (int i = 1; i <= 3; i++) {
            shadowOf(history).performItemClick(i);
            assertEquals(screens[i - 1], screen(started(), "LineItemID", "IsEditable"));
        }
    }

    // The inspections tab

    private static void templates() {
        // One template per location; only location 1's is offered for this order.
        Shop.sql("INSERT INTO BOT_MPI_Header (LocationID, ReportTitle) VALUES (1, 'Courtesy Check'), (2, 'Elsewhere');"
                + "INSERT INTO BOT_MPI_Detail (MPIHeaderID, GroupName, Description, SequenceNo) VALUES (1, 'Brakes', 'Front pads', 1), (1, 'Tires', 'Tread depth', 2)");
    }

    private void openInspections() {
        open(4);
        // Expects as many rows as the vehicle has inspection headers in the database.
        list(R.id.InspectionList, Shop.sql("SELECT * FROM BOT_Mobile_MPI_Header WHERE VehicleID = ?", Shop.VEHICLE).size());
    }

    @Test
    public void inspectionsOfTheVehicleAreListedAndDeleted() {
        Shop.order();
        Shop.sql("INSERT INTO BOT_Mobile_MPI_Header (LocationID, RepairOrderID, VehicleID, ReportTitle) VALUES (1, 1, ?, 'Courtesy Check'), (1, 9, NEWID(), 'Other car');"
                + "INSERT INTO BOT_Mobile_MPI_Detail (MPIID, Description, Decision) VALUES (1, 'Wipers', 1), (1, 'Horn', 1), (1, 'Pads', 3), (1, 'Lights', 0)", Shop.VEHICLE);
        openInspections();
        ListView list = activity.findViewById(R.id.InspectionList);
        assertEquals("Courtesy Check 2 1 1", cell(list, 0, R.id.ReportTitleTextView) + " " + cell(list, 0, R.id.GreenTextView)
                + " " + cell(list, 0, R.id.RedTextView) + " " + cell(list, 0, R.id.NoneTextView));
        StandIns.executeDelay = 300;
        longPress(list, 0);
        ok(dialog(null));
        list(R.id.InspectionList, 0);
        // Deleting removes this vehicle's header and its details; the other vehicle's header
        // stays.
        assertEquals("[[2]]", rows("SELECT MPIID FROM BOT_Mobile_MPI_Header"));
        assertEquals("0", Shop.value("SELECT COUNT(*) FROM BOT_Mobile_MPI_Detail"));
    }

    @Test
    public void addingAsksForOdometerTemplateAndLaborLinesThenOpensTheInspection() {
        Shop.order();
        // With no mileage on the order the add asks for an odometer first; the next test keeps
        // 48210 and gets no such dialog.
        Shop.sql("UPDATE SrHeader SET MileageIn = 0");
        templates();
        openInspections();
        menu(R.id.action_add_inspection);
        AlertDialog odometer = dialog(null);
        ((EditText) shadowOf(odometer).getView()).setText("51000");
        ok(odometer);
        AlertDialog choice = dialog(odometer);
        assertEquals("[Courtesy Check]", items(choice));
        shadowOf(choice).clickOnItem(0);
        AlertDialog labor = dialog(choice);
        assertEquals("Do you want to add the labor lines from your work order to this inspection?", shadowOf(labor).getMessage().toString());
        ok(labor);

        Shop.waitFor("the inspection screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("MPIActivity 1", screen(started(), "MPIID"));
        assertEquals("[[1, 1, 1, " + Shop.VEHICLE + ", Courtesy Check, Waiting, 51000]]",
                rows("SELECT RepairOrderID, OrderNumber, CustID, VehicleID, ReportTitle, InspectionStatus, Odometer FROM BOT_Mobile_MPI_Header"));
        // Template points are copied in sequence, then the order's labor line under the group Work
        // Order Labor.
        assertEquals("[[Brakes, Front pads], [Tires, Tread depth], [Work Order Labor, Replace engine oil]]",
                rows("SELECT GroupName, Description FROM BOT_Mobile_MPI_Detail ORDER BY SequenceNo"));
    }

    @Test
    public void addingNeedsATemplateSkipsLaborWhenSetOffAndTheReturnUpdatesTotals() {
        Shop.order();
        // AutoLabor set to 0 skips the labor question, so only the two template points are copied.
        Shop.sql("INSERT INTO SharedSettings (LocationID, [Key], [Value]) VALUES (1, 'BOT.Mobile.MPI.AutoLabor', '0')");
        openInspections();
        menu(R.id.action_add_inspection);
        // With no template the add stops at this toast.
        toast("You currently do not have any inspection templates.");

        templates();
        menu(R.id.action_add_inspection);
        shadowOf(dialog(null)).clickOnItem(0);
        Shop.waitFor("the inspection screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("[[1, 48210, 2]]", rows("SELECT OrderNumber, Odometer, (SELECT COUNT(*) FROM BOT_Mobile_MPI_Detail) FROM BOT_Mobile_MPI_Header"));

        // One point set to decision 2; returning from the inspection screen with its MPIID
        // recomputes the totals to yellow 1 and none 1.
        Shop.sql("UPDATE BOT_Mobile_MPI_Detail SET Decision = 2 WHERE MPIDetailID = 1");
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("MPIID", "1"));
        await("SELECT GreenTotal, YellowTotal, NoneTotal FROM BOT_Mobile_MPI_Header", "[[0, 1, 1]]");
    }
}
