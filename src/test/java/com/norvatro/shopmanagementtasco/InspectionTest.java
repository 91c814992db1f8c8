/*
 * Robolectric tests for the inspection screen (MPIActivity): they seed order 1 with one inspection
 * header and eight detail points in the database, open the screen with its MPIID and VehicleID
 * extras, and drive it through clicks, menu items and dialogs. The helpers look each point's view
 * up by its detail ID, read the four coloured bars' layout weights, query detail and header
 * columns, and wait for a showing dialog by title. Most checks wait on a database value or a view
 * change rather than asserting at once, because the screen loads and saves off the main thread.
 * The last test opens the work order screen and adds an inspection there.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class InspectionTest {

    /** Order 1 with inspection 1: points 1-4 'Brakes', 5-8 'Tires', the first `decided` of them green. */
    static void inspection(int decided) {
        // The order rows come first because the header below is inserted for RepairOrderID 1 and
        // the vehicle the order uses.
        Shop.order();
        Shop.sql("INSERT INTO BOT_Mobile_MPI_Header (RepairOrderID, OrderNumber, CustID, VehicleID, ReportTitle, InspectionStatus)"
                + " VALUES (1, '1', 1, ?, 'Courtesy Check', 'Waiting')", Shop.VEHICLE);
        for (int i = 1; i <= 8; i++) {
            // Detail rows are inserted in point order, so point i is the i-th row; open() and
            // item() rely on these rows getting detail IDs 1 to 8. For example, decided = 6 gives
            // points 1-6 Decision 1 and points 7-8 Decision 0.
            Shop.sql("INSERT INTO BOT_Mobile_MPI_Detail (MPIID, MPIPointID, GroupName, Description, SequenceNo, Decision) VALUES (1, ?, ?, ?, ?, ?)",
                    i, i <= 4 ? "Brakes" : "Tires", "Point " + i, i, i <= decided ? 1 : 0);
        }
    }

    static MPIActivity open() {
        // Both extras are passed as strings, MPIID as "1".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPIActivity.class).putExtra("MPIID", "1").putExtra("VehicleID", Shop.VEHICLE);
        MPIActivity activity = Robolectric.buildActivity(MPIActivity.class, intent).setup().get();
        // Waiting on both the eighth point's view and the vehicle text means each test starts only
        // after the point list and the vehicle details are shown.
        Shop.waitFor("the inspection", () -> item(activity, 8) != null && text(activity.findViewById(R.id.VehicleDetailsTextView)).equals("2018 Ford F-150"));
        return activity;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * A point's view uses its MPIDetailID as its view ID, so this returns null until the points
     * are loaded.
     */
    private static MPIView item(Activity activity, int detail) {
        return activity.findViewById(detail);
    }

    /** The green, yellow, red and undecided bars' weights. */
    private static String totals(Activity activity) {
        StringBuilder weights = new StringBuilder();
        for (int id : new int[] {R.id.GreenTextView, R.id.YellowTextView, R.id.RedTextView, R.id.NoneTextView}) {
            // Each weight is cast to int and joined with spaces in green, yellow, red, undecided
            // order; one green point out of eight reads "1 0 0 7".
            weights.append((int) ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight).append(' ');
        }
        return weights.toString().trim();
    }

    private static String db(String column, int detail) {
        // The column name is pasted into the SQL and only the detail ID is bound, so callers pass
        // fixed column names.
        return Shop.value("SELECT " + column + " FROM BOT_Mobile_MPI_Detail WHERE MPIDetailID = ?", detail);
    }

    private static boolean completed() {
        // True once any header is both marked Complete and has an EndTime, so a status change
        // without an end time does not count.
        return Shop.value("SELECT EndTime FROM BOT_Mobile_MPI_Header WHERE InspectionStatus = 'Complete'") != null;
    }

    private static AlertDialog dialog(String title) {
        // The latest dialog must be showing and carry this exact title, so an older dialog or one
        // with another title does not end the wait.
        Shop.waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsItemsByGroupAndCountsDecisions() {
        inspection(0);
        MPIActivity activity = open();

        StringBuilder rows = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.mpi_main_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that is not a point view is a group header; its first child holds the group
            // name, written with a leading '#'.
            rows.append(row instanceof MPIView ? ((MPIView) row).getDescription() : "#" + text(((ViewGroup) row).getChildAt(0))).append(',');
        }
        assertEquals("#Brakes,Point 1,Point 2,Point 3,Point 4,#Tires,Point 5,Point 6,Point 7,Point 8,", rows.toString());
        assertEquals("Courtesy Check", activity.getActionBar().getTitle().toString());
        assertEquals("Waiting", text(activity.findViewById(R.id.InspectionStatusEditText)));

        item(activity, 1).findViewById(R.id.GreenRadioButton).performClick();
        Shop.waitFor("green saved", () -> "1".equals(db("Decision", 1)));
        // The first decision on a 'Waiting' inspection also moves the header to 'In Progress' and
        // says so in a toast.
        assertEquals("The inspection status is now set to 'In Progress'", ShadowToast.getTextOfLatestToast());
        Shop.waitFor("in progress", () -> "In Progress".equals(Shop.value("SELECT InspectionStatus FROM BOT_Mobile_MPI_Header WHERE MPIID = 1")));
        assertEquals("1 0 0 7", totals(activity));
        // Switching point 1 from green to red stores Decision 3 and moves its weight from the
        // green bar to the red bar.
        item(activity, 1).findViewById(R.id.RedRadioButton).performClick();
        Shop.waitFor("red saved", () -> "3".equals(db("Decision", 1)));
        assertEquals("0 0 1 7", totals(activity));
        // the same decision again takes it back
        item(activity, 1).findViewById(R.id.RedRadioButton).performClick();
        Shop.waitFor("decision cleared", () -> "0".equals(db("Decision", 1)));
        assertEquals("0 0 0 8", totals(activity));

        // Point 2 is left yellow before Pass All; the count of eight greens afterwards shows that
        // Pass All also overrides decisions already made.
        item(activity, 2).findViewById(R.id.YellowRadioButton).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_mpi_pass_all);
        dialog("Pass All").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shop.waitFor("all passed", () -> "8".equals(Shop.value("SELECT COUNT(*) FROM BOT_Mobile_MPI_Detail WHERE MPIID = 1 AND Decision = 1")));
        assertEquals(1, item(activity, 8).getDecision());
        assertEquals("8 0 0 0", totals(activity));
    }

    @Test
    public void notesAreCannedOrTypedAndRecommendationsTyped() {
        inspection(0);
        // Only items of type 1 whose MPIPointID is point 1 or NULL may be offered for point 1's
        // note; the point-2 item and the type-0 item must stay out of the list.
        Shop.sql("INSERT INTO BOT_MPI_CannedItem (ItemType, MPIPointID, Title, Description) VALUES"
                + " (1, 1, 'Worn', 'Pads worn to 3mm'), (1, NULL, 'Checked', 'Checked by the technician'), (1, 2, 'Other point', 'x'), (0, 1, 'Replace', 'Replace pads')");
        MPIActivity activity = open();

        item(activity, 1).findViewById(R.id.NoteEditText).performClick();
        AlertDialog canned = dialog("Select Canned Notes");
        // '<None>' comes first, and the titles follow in name order, not in insert order.
        assertEquals("[<None>, Checked, Worn]", Arrays.toString(shadowOf(canned).getItems()));
        // Index 2 is 'Worn', since index 0 is '<None>'.
        shadowOf(canned).clickOnItem(2);
        canned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog note = dialog("Technician Note");
        // The typed-note dialog opens filled with the chosen item's description.
        assertEquals("Pads worn to 3mm", text(shadowOf(note).getView()).trim());
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved note only has to start with the canned text; the next line then checks that
        // the field shows exactly what was stored.
        Shop.waitFor("note saved", () -> db("Note", 1) != null && db("Note", 1).startsWith("Pads worn to 3mm"));
        assertEquals(db("Note", 1), text(item(activity, 1).findViewById(R.id.NoteEditText)));

        // a long press types it without the canned list
        item(activity, 2).findViewById(R.id.RecommendationEditText).performLongClick();
        // The long press opens a dialog whose view is the EditText that the next line fills.
        AlertDialog typed = dialog("Recommendation");
        ((EditText) shadowOf(typed).getView()).setText("Replace rear pad's clips");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The apostrophe has to arrive in RecommendText unchanged.
        Shop.waitFor("recommendation saved", () -> "Replace rear pad's clips".equals(db("RecommendText", 2)));
    }

    @Test
    public void technicianAndStatusArePickedFromLists() {
        inspection(0);
        MPIActivity activity = open();

        activity.findViewById(R.id.TechnicianEditText).performClick();
        AlertDialog technicians = dialog("Technician");
        // The technician list holds a single entry, and picking it saves with no OK button.
        assertEquals("[Luis Ortega]", Arrays.toString(shadowOf(technicians).getItems()));
        shadowOf(technicians).clickOnItem(0);
        // The pick stores both the name and TechnicianID 2 in the header.
        Shop.waitFor("technician saved", () -> "2".equals(Shop.value("SELECT TechnicianID FROM BOT_Mobile_MPI_Header WHERE Technician = 'Luis Ortega'")));
        assertEquals("Luis Ortega", text(activity.findViewById(R.id.TechnicianEditText)));

        activity.findViewById(R.id.InspectionStatusEditText).performClick();
        AlertDialog status = dialog("Status");
        assertEquals("[Waiting, In Progress, Complete]", Arrays.toString(shadowOf(status).getItems()));
        // Index 2 is 'Complete'; completed() also requires the EndTime to be set.
        shadowOf(status).clickOnItem(2);
        Shop.waitFor("complete saved", InspectionTest::completed);
        assertEquals("Complete", text(activity.findViewById(R.id.InspectionStatusEditText)));
    }

    @Test
    public void backOffersCompletionPastThreeQuartersDecided() {
        // Six of eight points decided is exactly 75%, which is not past three quarters.
        inspection(6);
        MPIActivity first = open();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // No dialog was shown at all, so the back press finished the screen without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MPIActivity second = open();
        // A yellow on point 7 makes seven of eight decided (87.5%), past three quarters, so back
        // now asks first.
        item(second, 7).findViewById(R.id.YellowRadioButton).performClick();
        second.onBackPressed();
        AlertDialog prompt = dialog("Status");
        assertEquals("Do you want to mark this inspection as complete?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shop.waitFor("finished", second::isFinishing);
        // The result intent carries the inspection's MPIID back to the caller.
        assertEquals("1", shadowOf(second).getResultIntent().getStringExtra("MPIID"));
        Shop.waitFor("completed", InspectionTest::completed);
    }

    @Test
    public void nextAndPreviousScrollItemByItem() {
        inspection(0);
        MPIActivity activity = open();
        ScrollView scroll = activity.findViewById(R.id.scrollView);
        // Scroll targets are the items' tops, which stay 0 until layout has placed them.
        Shop.waitFor("layout", () -> item(activity, 8).getTop() > 0);

        // past the last item and back before the first one, each stays at its end
        for (int i = 0; i < 9; i++) {
            // Nine presses on eight items try to go one past the last.
            activity.findViewById(R.id.MPINextButton).performClick();
        }
        Shop.waitFor("last item", () -> scroll.getScrollY() == item(activity, 8).getTop());
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.MPIPrevButton).performClick();
        }
        Shop.waitFor("first item", () -> scroll.getScrollY() == item(activity, 1).getTop());
    }

    @Test
    public void itemPicturesAreTakenAndCounted() throws Exception {
        inspection(0);
        MPIActivity activity = open();

        // The image button starts the picture screen; its intent is then used to build that screen
        // here.
        item(activity, 3).findViewById(R.id.MPIImageButton).performClick();
        Intent pictures = shadowOf(activity).getNextStartedActivity();
        ActivityController<MPIImageActivity> screen = Robolectric.buildActivity(MPIImageActivity.class, pictures).setup();
        MPIImageActivity images = screen.get();
        GridView grid = images.findViewById(R.id.MPIImageGridView);
        Shop.waitFor("the camera tile", () -> grid.getAdapter() != null);
        // Tile 0 is the camera tile, and tapping it starts an image capture with an output URI.
        grid.performItemClick(null, 0, 0);
        Intent camera = shadowOf(images).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera, writing an 8x8 JPEG into the app's pictures folder under
        // the file name taken from that URI.
        try (FileOutputStream out = new FileOutputStream(new File(images.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the screen is recreated (a rotation) while the camera is open
        images = screen.recreate().get();
        // The camera result, with request code 115 and an empty intent, goes to the recreated
        // instance, not the one that started the camera.
        shadowOf(images).callOnActivityResult(115, Activity.RESULT_OK, new Intent());
        GridView regrid = images.findViewById(R.id.MPIImageGridView);
        // Two tiles mean the camera tile plus the new picture.
        Shop.waitFor("the picture in the grid", () -> regrid.getAdapter() != null && regrid.getAdapter().getCount() == 2);
        // The stored picture is found in StandIns.images under the ImageUnique saved for point 3.
        assertNotNull(StandIns.images.get(Shop.value("SELECT ImageUnique FROM BOT_Mobile_MPIImage WHERE MPIDetailID = 3")));
        images.onBackPressed();
        // The picture screen's result is handed back to the inspection screen, which updates point
        // 3's picture count.
        shadowOf(activity).receiveResult(pictures, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertEquals("1 Image(s)", text(item(activity, 3).findViewById(R.id.MPIImageCountTextView)));

        // a long press asks the picture screen to open the camera at once
        item(activity, 3).findViewById(R.id.MPIImageButton).performLongClick();
        // The long press starts the picture screen with ImageCaptureOnCreate set.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("ImageCaptureOnCreate", false));
    }

    @Test
    public void aFailedLoadShowsNoItemsAndPassesNone() {
        inspection(0);
        // With the detail table renamed, loading the points fails.
        Shop.sql("ALTER TABLE BOT_Mobile_MPI_Detail RENAME TO X");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPIActivity.class).putExtra("MPIID", "1").putExtra("VehicleID", Shop.VEHICLE);
        MPIActivity activity = Robolectric.buildActivity(MPIActivity.class, intent).setup().get();
        // An array is used so that the lambda can set the flag.
        boolean[] loaded = {false};
        AsyncTask.execute(() -> loaded[0] = true); // queued behind the load
        // The serial executor runs tasks in order, so the flag is set only after the load has run.
        Shop.waitFor("the load", () -> loaded[0]);
        Shop.waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // A failed load leaves the list with no rows at all, group headers included.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mpi_main_layout)).getChildCount());
        shadowOf(activity).clickMenuItem(R.id.action_mpi_pass_all);
        // With no points, Pass All shows no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addingWithTheDatabaseDownAsksForNoUpgrade() throws Exception {
        Shop.order();
        // The work order screen needs the order's IDs, type, customer and vehicle as string
        // extras.
        Intent intent = new Intent().putExtra("RepairOrderID", "1").putExtra("CustID", "1").putExtra("VehicleID", Shop.VEHICLE)
                .putExtra("WorkOrder", "1").putExtra("Type", "RO").putExtra("Customer", "Miller, Jordan").putExtra("Vehicle", "2018 Ford F-150");
        WorkOrderActivity order = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().get();
        // Navigation item 4 is the tab whose inspection list the next line waits on.
        order.getActionBar().setSelectedNavigationItem(4);
        Shop.waitFor("the inspections", () -> ((ListView) order.findViewById(R.id.InspectionList)).getAdapter() != null);
        // The Port setting is changed only after the list has loaded, so only the add that follows
        // fails, as the wait for a failure toast shows.
        order.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("Port", "1").commit();
        // Resetting the toasts first means the wait below sees only the add's toast.
        ShadowToast.reset();
        shadowOf(order).clickMenuItem(R.id.action_add_inspection);
        Shop.waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // The pause and the main-looper idle let any dialog posted after the toast be shown before
        // it is checked for.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
