/*
 * Robolectric tests for MainActivity: launch, the five-row navigation drawer, and the update check
 * against the StandIns feed. Tests seed an open order, or set StandIns.updateVersion to decide
 * whether the feed offers a newer version. They then wait on the work list, the started
 * activities, the shown fragment or the notifications. The helpers read and click drawer rows and
 * find the fragment in content_frame. The periodic test moves the main looper clock three hours at
 * a time and waits for the AsyncTask pool to go idle before each check.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsWorkInProgressAndTheDrawer() {
        Shop.order();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer always has five rows, and the first launch shows the work-in-progress list.
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Work In Progress", activity.getTitle().toString());
        ListView wip = activity.findViewById(R.id.WIPList);
        // The seeded order is the only open one, so the list holds exactly one row.
        Shop.waitFor("the open order", () -> wip.getAdapter() != null && wip.getAdapter().getCount() == 1);
        TextView customer = wip.getAdapter().getView(0, null, wip).findViewById(R.id.CustomerTextView);
        assertEquals("Miller, Jordan", customer.getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Shop.order();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals("User", row(drawer, 0));
        // Row 0 shows 'User' until MobileUserEmployeeName is set; the row reads the setting each
        // time its view is built.
        activity.getSharedPreferences("MySettings", 0).edit().putString("MobileUserEmployeeName", "Luis Ortega").commit();
        assertEquals("Luis Ortega", row(drawer, 0));

        click(drawer, 2);
        // Rows 1, 2 and 4 swap fragments in content_frame, while rows 3 and 0 start other
        // activities.
        assertTrue(shown(activity) instanceof ScheduleFragment);
        assertEquals("Schedule", activity.getTitle().toString());
        click(drawer, 4);
        assertTrue(shown(activity) instanceof SettingsFragment);
        click(drawer, 1);
        assertTrue(shown(activity) instanceof WIPFragment);
        click(drawer, 3);
        assertEquals(TextMessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(drawer, 0);
        // The mobile user screen is started only after a wait, unlike row 3's screen, which is
        // started at once.
        Shop.waitFor("the mobile user screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MobileUserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchDownloadsANewerVersionAndOffersToInstallIt() throws Exception {
        // Version "20" in the feed is newer than the app, so launch downloads it and opens the
        // installer.
        StandIns.updateVersion = "20";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Shop.waitFor("the install screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is written to the app's own files folder, not to the top of shared storage.
        assertFalse("not in shared storage", new File(Environment.getExternalStorageDirectory(), "update.apk").exists());
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        // The downloaded file must equal the APK served by the StandIns server.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/updates/mobilemanager.apk")), Files.readAllBytes(apk.toPath()));
        Shop.waitFor("the download dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void periodicCheckNotifiesOfANewerVersion() {
        // An empty update version means the feed offers nothing newer.
        StandIns.updateVersion = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launch check is done once the feed has been read once and no background task is
        // left.
        Shop.waitFor("the launch check", () -> StandIns.received("feed").size() == 1 && idle());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("version 19 is current", shadowOf(activity).peekNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        // Moving the main looper clock three hours ahead runs the periodic check, which reads the
        // feed a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        Shop.waitFor("the periodic check", () -> StandIns.received("feed").size() == 2 && idle());
        shadowOf(Looper.getMainLooper()).idle();
        // With no newer version, the periodic check posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        StandIns.updateVersion = "20";
        // The next three-hour check sees version "20" and posts a notification instead of starting
        // the install.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        Shop.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Press to download a new update.", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** No background task runs or waits. */
    private static boolean idle() {
        // AsyncTask.THREAD_POOL_EXECUTOR is cast to ThreadPoolExecutor to read its active count
        // and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    private static String row(ListView drawer, int position) {
        // A fresh row view is built from the adapter on each call, so it reflects the settings at
        // that moment.
        TextView text = drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.DrawerItemTextView);
        return text.getText().toString();
    }

    private static void click(ListView drawer, int position) {
        // The click passes the row's view and its position as both position and ID, then idles the
        // main looper so the fragment change or activity start is done before any check.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(MainActivity activity) {
        // The shown screen is whatever fragment currently fills content_frame.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
