/*
 * Static helpers shared across screens: applying a typeface to a view tree, filling the
 * {LocationID} placeholder from saved settings, small string conversions and checks, reading the
 * shop's phone number from the database, reading the Wi-Fi MAC address, and showing the bundled
 * change log in a dialog. None of them keeps state.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.Scanner;

public class Utilities {

    // set the font of every TextView under the view
    public static void applyFonts(View v, Typeface font) {
        // ViewGroup is checked first and recursed into; for example, a Button inside a layout also
        // gets the font, because Button is a TextView.
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFonts(group.getChildAt(i), font);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(font);
        }
    }

    // fill {LocationID} with the location chosen in the settings
    public static String insertLocationID(Context context, String text) {
        // Falls back to "1" when no location has been saved; every occurrence of the placeholder
        // is replaced.
        String LocationID = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("LocationID", "1");
        return text.replace("{LocationID}", LocationID);
    }

    public static String replaceWith(String value, String match, String replacement) {
        // Swaps only an exact match of the whole string; for example, replaceWith("N/A", "N/A",
        // "") gives "", while "N/A x" comes back unchanged.
        return value.equals(match) ? replacement : value;
    }

    public static String BooleanToString(boolean value) {
        return value ? "1" : "0";
    }

    public static boolean isNumeric(String value) {
        // Accepts digits with an optional decimal part: "12" and "3.50" pass, while "-1", ".5" and
        // "1." do not, and null gives false.
        return value != null && value.matches("\\d+(\\.\\d+)?");
    }

    // the 17 character VIN of a scan, some scanners put one character before it
    public static String ValidateVIN(String scan) {
        if (scan == null) {
            return "";
        }
        String vin = scan.trim().toUpperCase();
        // An 18-character scan loses its first character. The result must then be exactly 17
        // letters and digits, with no I, O or Q, or "" is returned; any other length also gives
        // "".
        if (vin.length() == 18) {
            vin = vin.substring(1);
        }
        return vin.matches("[A-HJ-NPR-Z0-9]{17}") ? vin : "";
    }

    public static String FormatXML(String value) {
        // & is replaced first so that the ampersands in the entities added afterwards are not
        // escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // the shop's phone number, digits only
    public static String GetShopPhone(Context context) {
        String ShopPhone = "";
        try {
            ResultSet results = new SQLConnection(context).Fill(context.getString(R.string.sql_select_shop_phone));
            if (results.next()) {
                ShopPhone = results.getString("phone");
            }
        } catch (Exception ex) {
        }
        // Keeps only the digits; for example, "(555) 010-0199" becomes "5550100199". A failed
        // query, a missing row or a null value gives "".
        return ShopPhone == null ? "" : ShopPhone.replaceAll("\\D+", "");
    }

    public static String GetMacAddress(Context context, boolean withoutSeparators) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String MacAddress = wifiManager.getConnectionInfo().getMacAddress();
        if (MacAddress == null) {
            return "";
        }
        return withoutSeparators ? MacAddress.replace(":", "") : MacAddress;
    }

    public static void DisplayChangeLog(Activity activity) {
        InputStream stream = activity.getResources().openRawResource(R.raw.changelog);
        // The \A delimiter makes next() return the whole stream as one token; an empty file gives
        // "".
        Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        String ChangeLog = scanner.hasNext() ? scanner.next() : "";
        scanner.close();
        new AlertDialog.Builder(activity)
                .setTitle("Change Log")
                .setMessage(ChangeLog)
                .setPositiveButton("OK", null)
                .show();
    }
}
