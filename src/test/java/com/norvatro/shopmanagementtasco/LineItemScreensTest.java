/*
 * Robolectric tests for the part, labor and note line-item screens: each is opened with a
 * LineItemID and an IsEditable flag, waits for its fields to load from SrDetail, and saves its
 * edits there on back. The shared pictures() helper plays the camera by writing a fixed byte array
 * to the capture URI's file, then checks the grid, the stored bytes in StandIns.images, the image
 * row and the upload request. It then opens the picture and deletes it with a long press. Other
 * tests check that a picture still arrives after the screen is recreated, that a read-only screen
 * neither captures, deletes nor saves, and that a screen whose load failed does not overwrite the
 * line on back.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The part, labor and note screens: details, pictures (take, open, delete), save on back. */
@RunWith(RobolectricTestRunner.class)
public class LineItemScreensTest {
    /**
     * These bytes are written as the camera's picture and must come back byte for byte from the
     * stored image.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Test
    public void partScreenLoadsTakesOpensDeletesPicturesAndSavesOnBack() {
        Shop.order();
        PartActivity part = open(PartActivity.class, "3", true);
        EditText no = part.findViewById(R.id.PartNoEditText);
        EditText description = part.findViewById(R.id.PartDescriptionEditText);
        EditText quantity = part.findViewById(R.id.PartQuantityEditText);
        Shop.waitFor("the part", () -> no.getText().toString().equals("FL-500S"));
        assertEquals("Oil filter", description.getText().toString());
        assertEquals("1.00", quantity.getText().toString());

        pictures(part, R.id.PartImageGridView, "3");

        no.setText("FL-820S");
        quantity.setText("2");
        ((EditText) part.findViewById(R.id.PartRefNoEditText)).setText("INV-77");
        part.onBackPressed();
        // Back saves the part, so the test waits on PartNo before checking the other columns.
        Shop.waitFor("the saved part", () -> "FL-820S".equals(Shop.value("SELECT PartNo FROM SrDetail WHERE LineItemID = 3")));
        // The description was not edited and stays; quantity "2" is stored as "2.00".
        assertArrayEquals(new String[] {"Oil filter", "2.00", "INV-77"},
                Shop.sql("SELECT Description, Quantity, PartRefNo FROM SrDetail WHERE LineItemID = 3").get(0));
    }

    @Test
    public void laborScreenLoadsTakesOpensDeletesPicturesAndSavesOnBack() {
        Shop.order();
        LaborActivity labor = open(LaborActivity.class, "2", true);
        EditText description = labor.findViewById(R.id.LaborDescriptionEditText);
        EditText hours = labor.findViewById(R.id.LaborHoursEditText);
        Shop.waitFor("the labor", () -> description.getText().toString().equals("Replace engine oil"));
        // Hours come back with two decimals.
        assertEquals("0.50", hours.getText().toString());

        pictures(labor, R.id.LaborImageGridView, "2");

        description.setText("Replace engine oil and filter");
        hours.setText("0.8");
        labor.onBackPressed();
        // The hours typed as "0.8" are stored as "0.80".
        Shop.waitFor("the saved labor", () -> "0.80".equals(Shop.value("SELECT LaborHours FROM SrDetail WHERE LineItemID = 2")));
        assertEquals("Replace engine oil and filter", Shop.value("SELECT Description FROM SrDetail WHERE LineItemID = 2"));
    }

    @Test
    public void noteScreenLoadsTakesOpensDeletesPicturesAndSavesOnBack() {
        Shop.order();
        Shop.sql("INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description) VALUES (1, 1, 5, 'Customer waits')");
        NoteActivity note = open(NoteActivity.class, "4", true);
        EditText text = note.findViewById(R.id.NoteTextEditText);
        Shop.waitFor("the note", () -> text.getText().toString().equals("Customer waits"));

        pictures(note, R.id.NoteImageGridView, "4");

        text.setText("Customer's ride at 5");
        note.onBackPressed();
        Shop.waitFor("the saved note", () -> "Customer's ride at 5".equals(Shop.value("SELECT Description FROM SrDetail WHERE LineItemID = 4")));
    }

    @Test
    public void aPictureTakenWhileTheNoteScreenIsRecreatedIsStored() throws Exception {
        Shop.order();
        // The controller is kept so that the same screen can be recreated before the camera result
        // arrives.
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra("LineItemID", "4").putExtra("IsEditable", true)).setup();
        GridView grid = controller.get().findViewById(R.id.NoteImageGridView);
        Shop.waitFor("the camera tile", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        // The camera is started for a result, so its intent is read from the for-result queue.
        Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(controller.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), JPEG);
        // The recreated instance receives the result with request code 115 and no data intent.
        shadowOf(controller.recreate().get()).callOnActivityResult(115, Activity.RESULT_OK, null);
        Shop.waitFor("the picture stored", () -> "1".equals(Shop.value("SELECT COUNT(*) FROM dbo.BOT_Mobile_LineItemImage WHERE ImageUnique IS NOT NULL")));
        // The stored picture must hold exactly the bytes the fake camera wrote.
        assertArrayEquals(JPEG, StandIns.images.values().iterator().next());
    }

    @Test
    public void readOnlyPartShowsDetailsButNeitherSavesNorTakesNorDeletesPictures() {
        Shop.order();
        Shop.sql("INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description) VALUES (1, 1, 5, 'Customer waits');"
                + "INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (3, 'a3'), (4, 'a4')");
        PartActivity part = open(PartActivity.class, "3", false);
        EditText no = part.findViewById(R.id.PartNoEditText);
        Shop.waitFor("the part", () -> no.getText().toString().equals("FL-500S"));
        GridView grid = part.findViewById(R.id.PartImageGridView);
        Shop.waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // On a read-only screen, tapping tile 0 starts no camera.
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(part).getNextStartedActivity());
        // Long-pressing the picture tile offers no delete dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The note screen is also opened read-only, and its picture can't be deleted either.
        GridView noteGrid = open(NoteActivity.class, "4", false).findViewById(R.id.NoteImageGridView);
        Shop.waitFor("the note's grid", () -> noteGrid.getAdapter() != null && noteGrid.getAdapter().getCount() == 2);
        noteGrid.getOnItemLongClickListener().onItemLongClick(noteGrid, null, 1, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        no.setText("CHANGED");
        part.onBackPressed();
        // A full second passes before the check, so a save that back might have started would
        // already have landed.
        long until = System.currentTimeMillis() + 1000;
        Shop.waitFor("a second for a save", () -> System.currentTimeMillis() > until);
        assertEquals("FL-500S", Shop.value("SELECT PartNo FROM SrDetail WHERE LineItemID = 3"));
    }

    @Test
    public void aFailedLoadSavesNothingOverTheLineOnBack() {
        Shop.order();
        Shop.sql("INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description) VALUES (1, 1, 5, 'Customer waits')");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        // With Port set to "1", all three screens fail to load.
        settings.edit().putString("Port", "1").commit();
        Activity[] screens = {open(PartActivity.class, "3", true), open(LaborActivity.class, "2", true), open(NoteActivity.class, "4", true)};
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait ends once at least five failure toasts have shown and the AsyncTask pool is
        // neither running nor holding a task.
        Shop.waitFor("the failed loads", () -> ShadowToast.shownToastCount() >= 5 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Idling the main looper runs whatever the failed loads posted back.
        shadowOf(Looper.getMainLooper()).idle();

        // The port is pointed back at the StandIns server before back, so any save would reach it;
        // unchanged descriptions then show that none was written.
        settings.edit().putString("Port", String.valueOf(StandIns.port)).commit();
        for (Activity screen : screens) {
            screen.onBackPressed();
        }
        long until = System.currentTimeMillis() + 1000;
        Shop.waitFor("a second for a save", () -> System.currentTimeMillis() > until);
        assertEquals("[Replace engine oil, Oil filter, Customer waits]", Shop.sql("SELECT Description FROM SrDetail WHERE LineItemID IN (2, 3, 4) ORDER BY LineItemID")
                .stream().map(row -> row[0]).collect(Collectors.toList()).toString());
    }

    private static <T extends Activity> T open(Class<T> screen, String lineItem, boolean editable) {
        // IsEditable decides whether the screen saves on back and whether its pictures can be
        // taken or deleted.
        Intent intent = new Intent().putExtra("LineItemID", lineItem).putExtra("IsEditable", editable);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Takes a picture from tile 0, opens it, then deletes it with a long press. */
    private static void pictures(Activity screen, int gridId, String lineItem) {
        GridView grid = screen.findViewById(gridId);
        // A grid with one tile holds only the camera tile, so the line starts with no pictures.
        Shop.waitFor("the camera tile", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // The file name comes from the capture URI's last segment, inside the app's pictures
            // folder.
            Files.write(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), JPEG);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        // The result is delivered with RESULT_OK and no data, as a camera that wrote to
        // EXTRA_OUTPUT would send.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Shop.waitFor("the new picture in the grid", () -> grid.getAdapter().getCount() == 2);
        // The first key is taken, so each caller must start with no stored images.
        String key = StandIns.images.keySet().iterator().next();
        assertArrayEquals(JPEG, StandIns.images.get(key));
        // The first image row must link this line to the stored key.
        assertArrayEquals(new String[] {lineItem, key}, Shop.sql("SELECT LineItemID, ImageUnique FROM dbo.BOT_Mobile_LineItemImage").get(0));
        String upload = StandIns.received("imageupload").get(0).get("body");
        // The upload request body must carry the item ID and type 1.
        assertTrue(upload.contains("<shopphone>5551234567</shopphone><itemid>" + lineItem + "</itemid><type>1</type>"));

        // Tapping the picture tile at position 1 opens the full-size view for that key as a
        // line-item image.
        grid.performItemClick(null, 1, 1);
        Intent expand = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageExpandActivity.class.getName(), expand.getComponent().getClassName());
        assertEquals(key, expand.getStringExtra("ImageUnique"));
        assertEquals(ImageExpandActivity.ImageType.LineItem, expand.getSerializableExtra("ImageType"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the tile, the image row and the stored bytes, and sends a delete
        // request with the key as its guid.
        Shop.waitFor("the picture to go", () -> grid.getAdapter().getCount() == 1);
        assertEquals("0", Shop.value("SELECT COUNT(*) FROM dbo.BOT_Mobile_LineItemImage"));
        assertEquals(key, StandIns.received("imagedelete").get(0).get("guid"));
        assertNull(StandIns.images.get(key));
    }
}
