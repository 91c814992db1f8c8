/*
 * Drives the employee picker from start to finish. It opens MobileUserActivity, chooses the third
 * employee and answers the camera request with a file the test writes itself. It then checks that
 * the picture lands in StandIns.images with its key recorded for EmployeeID 1, and that OK saves
 * the id, name and key into the MySettings preferences. Reopening the screen at the end checks
 * that the saved choice is selected again.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MobileUserTest {

    @Test
    public void chosenEmployeeGetsAPictureAndIsStoredOnOk() throws Exception {
        Shop.order();
        MobileUserActivity activity = open();
        Spinner employees = activity.findViewById(R.id.EmployeeSpinner);
        assertEquals("Dana Price <Service Writer>", employees.getItemAtPosition(2));
        employees.setSelection(2);
        View takePicture = activity.findViewById(R.id.TakePictureButton);
        Shop.waitFor("the picture button", () -> takePicture.getVisibility() == View.VISIBLE);
        takePicture.performClick();

        // The camera intent names its target through EXTRA_OUTPUT, and the bytes are written into
        // the app's pictures folder under that name. The result handler then finds a file where
        // the camera would have put it.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), picture);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        String key = "SELECT ImageUnique FROM dbo.BOT_Mobile_EmployeeImage WHERE EmployeeID = 1";
        // Both conditions are polled because the upload and the key update finish off the test
        // thread; exactly one stored picture rules out a second upload.
        Shop.waitFor("the picture's key on Dana Price", () -> StandIns.images.size() == 1 && Shop.value(key) != null);
        assertArrayEquals(picture, StandIns.images.get(Shop.value(key)));
        Shop.waitFor("the picture shown", () -> activity.findViewById(R.id.EmployeeImageView).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.OKButton).performClick();
        SharedPreferences settings = activity.getSharedPreferences("MySettings", 0);
        assertEquals("1", settings.getString("MobileUserEmployeeID", ""));
        assertEquals("Dana Price", settings.getString("MobileUserEmployeeName", ""));
        assertEquals(Shop.value(key), settings.getString("MobileUserEmployeeImage", ""));
        assertTrue(activity.isFinishing());
        // A freshly built activity must read the saved employee back, so its spinner starts at
        // position 2 again.
        assertEquals(2, ((Spinner) open().findViewById(R.id.EmployeeSpinner)).getSelectedItemPosition());
    }

    /**
     * Builds and resumes the activity, then waits for the employee list to load in the background
     * before any test touches the spinner.
     */
    private static MobileUserActivity open() {
        MobileUserActivity activity = Robolectric.buildActivity(MobileUserActivity.class).setup().get();
        Spinner employees = activity.findViewById(R.id.EmployeeSpinner);
        Shop.waitFor("the employees", () -> employees.getAdapter() != null);
        return activity;
    }
}
