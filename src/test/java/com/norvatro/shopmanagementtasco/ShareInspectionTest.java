/*
 * Checks the share menu of MPIActivity for an inspection prepared through InspectionTest. Every
 * share choice, and the web browser item, is expected to get a short link and pass it on as a text
 * message, email, team chat row, work-order note or generic send. Results are read from started
 * intents, toasts, shop database rows and the StandIns maps of uploaded inspections and links. The
 * failure test replaces the JVM-wide default HTTPS socket factory with one that trusts no
 * certificate so uploads fail, restores it in finally, and then renames SrDetail so that only the
 * note insert fails.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ShareInspectionTest {

    /** Picks an entry of the share menu (R.array.inspection_share_selection). */
    private static void share(MPIActivity activity, int choice) {
        // Share indices used in these tests: 0 text message, 1 email, 2 team chat, 3 work-order
        // note, 4 generic send.
        shadowOf(activity).clickMenuItem(R.id.action_mpi_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    private static Intent started(MPIActivity activity) {
        // peek leaves the intent queued while waiting; get then removes it, so the next call sees
        // only a later start.
        Shop.waitFor("a started activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Counts note lines (LineType 5) on order 1, which the shares add with the inspection link.
     */
    private static final String NOTES = "SELECT COUNT(*) FROM SrDetail WHERE SrOrderId = 1 AND LineType = 5";

    @Test
    public void textShareUploadsStoresShortensNotesAndOpensTextMessage() {
        InspectionTest.inspection(2);
        // Each bracketed tag is filled from the order: the expected message shows the customer's
        // first name, the report title, year, make and model, the order number and the short link.
        Shop.sql("INSERT INTO SharedSettings VALUES (1, 'BOT.Mobile.MPI.TextTemplate', 'Hi [CUSTOMER], the [TITLE] of your [VEHICLE] (order [ORDERNUMBER]): [URL]')");
        MPIActivity activity = InspectionTest.open();

        share(activity, 0);
        Intent text = started(activity);
        assertEquals(TextMessageActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("1", text.getStringExtra("MPIID"));
        assertEquals("Hi Jordan, the Courtesy Check of your 2018 Ford F-150 (order 1): https://short.example/1", text.getStringExtra("MessageText"));

        // The pattern only checks that these fields appear in this order in the uploaded JSON,
        // stored under the returned id 1000.
        assertTrue(StandIns.inspections.get("1000").matches(".*\"title\":\"Courtesy Check\".*\"description\":\"Point 2\".*\"decision\":1.*"));
        assertEquals("https://inspections.example/inspection.aspx?inspectionid=1000", StandIns.links.get("1"));
        // The returned id is written back in the background, hence the wait before the vehicle row
        // and the note line are read.
        Shop.waitFor("the inspection id", () -> "1000".equals(Shop.value("SELECT MPIUnique FROM BOT_Mobile_MPI_Header")));
        assertEquals("1000", Shop.value("SELECT InspectionID FROM customervehicle"));
        assertEquals("Multipoint Inspection Report: https://short.example/1", Shop.value("SELECT Description FROM SrDetail WHERE LineType = 5"));
    }

    @Test
    public void otherShareTypesReachTheirTargets() {
        InspectionTest.inspection(0);
        MPIActivity activity = InspectionTest.open();

        share(activity, 1);
        // The email share starts a chooser, so the real intent is read from its EXTRA_INTENT; the
        // address is the scheme-specific part of its mailto data.
        Intent email = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jordan@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("https://short.example/1", email.getStringExtra(Intent.EXTRA_TEXT));

        // Short links are numbered in request order, so the second request in this test gets link
        // 2 and the browser item later gets link 5.
        share(activity, 2);
        Shop.waitFor("the team chat message", () -> "https://short.example/2".equals(Shop.value("SELECT MessageText FROM BOT_TeamChat WHERE MPIID = 1")));
        assertEquals("The inspection link was sent to team chat.", ShadowToast.getTextOfLatestToast());

        share(activity, 3);
        Shop.waitFor("the note toast", () -> "The inspection link was sent to the work order as a note.".equals(ShadowToast.getTextOfLatestToast()));

        share(activity, 4);
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://short.example/4", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_mpi_web_browser);
        Intent browser = started(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://short.example/5", browser.getDataString());
        // The five link requests in this test, four shares and the browser, are each expected to
        // add one note line.
        assertEquals("5", Shop.value(NOTES));
    }

    @Test
    public void failedUploadShowsTheFailureAndAddsNoNote() throws Exception {
        InspectionTest.inspection(0);
        MPIActivity activity = InspectionTest.open();
        // the services' certificate is not trusted: no upload gets through
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext distrusting = SSLContext.getInstance("TLS");
        distrusting.init(null, new TrustManager[0], null);
        // The default factory is shared by every HttpsURLConnection in the JVM, so it is put back
        // in finally even if the wait times out.
        HttpsURLConnection.setDefaultSSLSocketFactory(distrusting.getSocketFactory());
        try {
            share(activity, 3);
            Shop.waitFor("the failure", () -> "Report generation failed, please try again..".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
        // A failed upload must leave no stored inspection, no note line and no MPIUnique on the
        // header.
        assertTrue(StandIns.inspections.isEmpty());
        assertEquals("0", Shop.value(NOTES));
        assertNull(Shop.value("SELECT MPIUnique FROM BOT_Mobile_MPI_Header"));

        // the upload gets through but the note cannot be added
        Shop.sql("ALTER TABLE SrDetail RENAME TO X");
        // The earlier failure left this same text as the latest toast, so it is cleared; otherwise
        // the next wait would end at once.
        ShadowToast.reset();
        share(activity, 3);
        Shop.waitFor("the note failure", () -> "Report generation failed, please try again..".equals(ShadowToast.getTextOfLatestToast()));
    }
}
