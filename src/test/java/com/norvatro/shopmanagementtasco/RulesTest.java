/*
 * Checks the small rules the screens depend on: phone formatting on PhoneActivity, VIN cleanup,
 * and reading the chosen location from MySettings. It also covers XML escaping, how
 * BoltOnDataServiceHelper's result set handles column labels and nulls, how SQLConnection reports
 * failures, and how LineItemImages lists a line item's pictures. Each test works on a single class
 * with the application context or a bare Activity, not through a full screen flow.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The phone screen, and the rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void phoneScreenFormatsTenDigits() {
        PhoneActivity screen = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertNotNull(screen.findViewById(R.id.PhoneExtEditText));
        EditText phone = screen.findViewById(R.id.PhoneNumberEditText);
        // With nine digits the watcher leaves the text alone; appending the tenth produces the
        // (555) 201-3344 layout.
        phone.addTextChangedListener(new PhoneNumberTextWatcher());
        phone.setText("555201334");
        assertEquals("555201334", phone.getText().toString());
        phone.append("4");
        assertEquals("(555) 201-3344", phone.getText().toString());
        // Separators such as dots are dropped before formatting, so the result has the same
        // layout.
        phone.setText("555.987.6543");
        assertEquals("(555) 987-6543", phone.getText().toString());
    }

    @Test
    public void validateVinKeepsSeventeenValidCharacters() {
        // Surrounding spaces are trimmed and letters upper-cased; an 18-character scan loses its
        // leading I.
        assertEquals("1FTFW1E58JFA12345", Utilities.ValidateVIN(" 1ftfw1e58jfa12345 "));
        assertEquals("1FTFW1E58JFA12345", Utilities.ValidateVIN("I1FTFW1E58JFA12345"));
        assertEquals("", Utilities.ValidateVIN("1FTFW1E58JFA1234O"));
        assertEquals("", Utilities.ValidateVIN("1FTFW1E58JFQ12345"));
        assertEquals("", Utilities.ValidateVIN("1FTFW1I58JFA12345"));
        assertEquals("", Utilities.ValidateVIN("1FTFW1E58JFA1234"));
        assertEquals("", Utilities.ValidateVIN("1FTFW1E58JFA1234567"));
        assertEquals("", Utilities.ValidateVIN(null));
    }

    @Test
    public void sqlReadsTheLocationChosenInTheSettings() {
        Shop.sql("INSERT INTO Location (LocationID, Description, Phone) VALUES (1, 'Main Street', '(555) 123-4567'), (2, 'North', '(555) 987-6543')");
        // With no LocationID setting, location 1 is read, and the phone comes back with only its
        // digits.
        assertEquals("5551234567", Utilities.GetShopPhone(context));
        context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("LocationID", "2").commit();
        assertEquals("5559876543", Utilities.GetShopPhone(context));
        // The {LocationID} placeholder in SQL text is replaced with the current setting, 2 here.
        assertEquals("WHERE LocationID = 2", Utilities.insertLocationID(context, "WHERE LocationID = {LocationID}"));
    }

    @Test
    public void formatXmlEscapesMarkup() {
        assertEquals("Tom &amp; Ann&apos;s &lt;b&gt;&quot;shop&quot;&lt;/b&gt;", Utilities.FormatXML("Tom & Ann's <b>\"shop\"</b>"));
        // An ampersand is escaped even when it already starts an entity, so escaping twice doubles
        // it.
        assertEquals("&amp;amp;", Utilities.FormatXML("&amp;"));
    }

    @Test
    public void resultSetReadsLabelsNullsAndNames() throws Exception {
        ResultSet results = new BoltOnDataServiceHelper(context)
                .query("SELECT 'Ford' AS Make, CAST(NULL AS VARCHAR(10)) AS Model, CAST(NULL AS INT) AS Doors, ? AS Wheels", 4);
        assertTrue(results.next());
        // Column lookups ignore case, and wasNull reflects the last getter; a NULL INT reads as 0
        // with wasNull true, as JDBC requires.
        assertEquals("Ford", results.getString("MAKE"));
        assertFalse(results.wasNull());
        assertNull(results.getString("model"));
        assertTrue(results.wasNull());
        assertEquals(0, results.getInt("Doors"));
        assertTrue(results.wasNull());
        assertEquals(4, results.getInt("wheels"));
        assertFalse(results.wasNull());
        assertFalse(results.next());
        // Metadata can still be read after the last row, and it keeps the names as written in the
        // query.
        ResultSetMetaData meta = results.getMetaData();
        String[] names = new String[meta.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getColumnName(i + 1);
        }
        assertArrayEquals(new String[] {"Make", "Model", "Doors", "Wheels"}, names);
    }

    @Test
    public void anErrorOrAnUnreachableServiceThrowsAndIsShown() throws Exception {
        try {
            new SQLConnection(context).Fill("SELECT * FROM NoSuchTable");
            fail();
        } catch (IllegalStateException ex) {
            // The toast is posted to the main looper, so the looper is run before the text is
            // read; the message carries the database error naming the table.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchTable"));
        }
        // With port 1 nothing answers, and the exception comes with a fixed message instead of a
        // database error.
        context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit().putString("Port", "1").commit();
        try {
            new SQLConnection(context).Execute("DELETE FROM dbo.Zipcode");
            fail();
        } catch (IllegalStateException ex) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("The data service did not answer", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void lineItemImagesStartWithTheCameraTile() {
        // Line item 7 has one keyed row and one row with a NULL key; line item 8 must not appear
        // in the list for 7.
        Shop.sql("INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (7, 'k1'), (7, NULL), (8, 'k2')");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(activity);
        LineItemImages editable = fill(new LineItemImages(activity, grid, String.format(activity.getString(R.string.sql_select_lineitem_images), "7"), true));
        // Index 0 is a camera tile with id -1 and an empty key, and the NULL-key row is left out;
        // an editable list gives the tile a drawable.
        assertEquals(Arrays.asList("-1", "1"), editable.ImageIDs);
        assertEquals(Arrays.asList("", "k1"), editable.ImageUniques);
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());

        // A failing query still leaves the leading tile, and a read-only list shows it without a
        // drawable.
        LineItemImages readOnly = fill(new LineItemImages(activity, grid, "SELECT * FROM NoSuchTable", false));
        assertEquals(Arrays.asList("-1"), readOnly.ImageIDs);
        assertEquals(Arrays.asList(""), readOnly.ImageUniques);
        assertNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
    }

    /**
     * fill runs in the background, and ImageIDs stays null until it completes, which is what the
     * wait polls for.
     */
    private static LineItemImages fill(LineItemImages images) {
        images.fill();
        Shop.waitFor("the pictures", () -> images.ImageIDs != null);
        return images;
    }
}
