/*
 * Checks that TextMessageActivity finds the customer's number from a CustID, VehicleID or MPIID
 * extra and shows it with the passed message text. On send it finishes, posts a request recorded
 * by StandIns under "sms", and logs the message in BOT_Text_Transaction_1. Without a number, a
 * toast explains it and the send is refused.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {

    private static TextMessageActivity open(String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextMessageActivity.class)
                .putExtra(extra, value).putExtra("MessageText", "Jordan, your truck's ready & waiting");
        return Robolectric.buildActivity(TextMessageActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void waitForNumber(Activity activity, String number) {
        Shop.waitFor("the number " + number, () -> field(activity, R.id.TextMessagePhoneEditText).getText().toString().equals(number));
    }

    @Test
    public void sendsToTheCustomersNumberAndLogsIt() {
        Shop.order();
        // A formatted number is stored so the test can see it reach the field, the request's To
        // value and the log exactly as written.
        Shop.sql("UPDATE CustomerPhone SET PhoneNum = '(555) 201-3344'");
        TextMessageActivity activity = open("CustID", "1");
        waitForNumber(activity, "(555) 201-3344");
        assertEquals("Jordan, your truck's ready & waiting", field(activity, R.id.TextMessageBodyEditText).getText().toString());

        activity.findViewById(R.id.TextMessageSendImageButton).performClick();
        // The activity finishes right after the click; the toast and the request are only waited
        // for afterwards.
        assertTrue(activity.isFinishing());
        Shop.waitFor("the sent toast", () -> "Text Message Sent".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sms = StandIns.received("sms").get(0);
        assertEquals("(555) 201-3344", sms.get("To"));
        assertEquals("Jordan, your truck's ready & waiting", sms.get("Body"));
        // ShopPhone holds only the ten digits of location 1's formatted phone.
        assertEquals("5551234567", sms.get("ShopPhone"));
        Shop.waitFor("the logged message", () -> "(555) 201-3344".equals(
                Shop.value("SELECT PhoneNum FROM BOT_Text_Transaction_1 WHERE Direction = 'OUT' AND TextMessage = 'Jordan, your truck''s ready & waiting'")));
    }

    @Test
    public void findsTheCellNumberByVehicleOrInspection() {
        InspectionTest.inspection(0);
        // The existing number becomes Home and a second number is added as Cell, so finding the
        // new one shows the Cell entry is chosen.
        Shop.sql("UPDATE CustomerPhone SET Description = 'Home'; INSERT INTO CustomerPhone (CustID, Description, PhoneNum, Ext) VALUES (1, 'Cell', '5559990000', '')");
        waitForNumber(open("VehicleID", Shop.VEHICLE), "5559990000");
        waitForNumber(open("MPIID", "1"), "5559990000");
    }

    @Test
    public void withoutANumberNothingIsSent() {
        Shop.order();
        // Shop.order creates only customer 1, so customer 2 has no phone at all.
        TextMessageActivity activity = open("CustID", "2");
        Shop.waitFor("the missing number", () -> "A text message number was not found for this customer..".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.TextMessageSendImageButton).performClick();
        // With an empty number the send only shows this toast; the activity stays open and no
        // request is recorded.
        assertEquals("Please fill out all of the fields...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(StandIns.received("sms").isEmpty());
    }
}
