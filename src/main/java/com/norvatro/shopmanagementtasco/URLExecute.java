/*
 * Fires web requests from background tasks and reports nothing back to the caller. MobileAction
 * looks up the shop's phone number in the database, keeps only its digits and calls the
 * mobile-action URL with that number and an action type ID. Execute fetches any URL it is given.
 * In both cases only the first line of the reply is read and then discarded, and exceptions are
 * swallowed, so callers learn nothing about success.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.ResultSet;

public class URLExecute {

    /**
     * %1$s takes the digits-only shop phone and %2$s takes the action type ID as a decimal string.
     */
    public static final String URL_MOBILE_ACTION = "https://actions.example/bot/web/app/mobileaction.asp?ShopPhone=%1$s&ActionTypeID=%2$s";

    /**
     * Action type IDs run from 0 to 30 with no gaps. MobileAction sends the number itself, so
     * MOBILE_ACTION_NEW_TEXT_MESSAGE becomes ActionTypeID=11.
     */
    public static final int MOBILE_ACTION_NEW_ESTIMATE = 0;
    public static final int MOBILE_ACTION_NEW_IMAGE = 1;
    public static final int MOBILE_ACTION_NEW_VEHICLE = 2;
    public static final int MOBILE_ACTION_NEW_CUSTOMER = 3;
    public static final int MOBILE_ACTION_NEW_VIN_SCAN = 4;
    public static final int MOBILE_ACTION_NEW_CANNED_JOB = 5;
    public static final int MOBILE_ACTION_NEW_SYMPTOM = 6;
    public static final int MOBILE_ACTION_NEW_RECOMMENDATION = 7;
    public static final int MOBILE_ACTION_NEW_INSPECTION = 8;
    public static final int MOBILE_ACTION_NEW_LUBE = 9;
    public static final int MOBILE_ACTION_NEW_KEYTAG = 10;
    public static final int MOBILE_ACTION_NEW_TEXT_MESSAGE = 11;
    public static final int MOBILE_ACTION_NEW_LICENSE_DECODE = 12;
    public static final int MOBILE_ACTION_NEW_ADDRESS_MAP = 13;
    public static final int MOBILE_ACTION_NEW_NOTE = 14;
    public static final int MOBILE_ACTION_NEW_TEAMCHAT = 15;
    public static final int MOBILE_ACTION_NEW_PART = 16;
    public static final int MOBILE_ACTION_NEW_INVENTORY = 17;
    public static final int MOBILE_ACTION_NEW_LABOR = 18;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_LOGIN = 19;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_LABOR = 20;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_PART = 21;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_FLUID = 22;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_TSB = 23;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_TIRE_FITMENT = 24;
    public static final int MOBILE_ACTION_NEW_CAPTURE_SIG = 25;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_AUTO_TSB = 26;
    public static final int MOBILE_ACTION_NEW_PRODEMAND_WIRING_DIAGRAM = 27;
    public static final int MOBILE_ACTION_NEW_REVISION_FROM_MPI = 28;
    public static final int MOBILE_ACTION_NEW_IMAGE_DRAWING = 29;
    public static final int MOBILE_ACTION_NEW_PRINT_ORDER = 30;

    /**
     * Needed for the SQLConnection and for reading the shop-phone query string resource in the
     * background.
     */
    Context context;

    public URLExecute(Context c)
    {
        this.context = c;
    }

    public void MobileAction(int ActionTypeID) {
        MobileActionTask task = new MobileActionTask();
        task.execute(String.valueOf(ActionTypeID), "");
    }

    private class MobileActionTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try {
                String ShopPhone = "";
                SQLConnection sql = new SQLConnection(context);
                ResultSet results = sql.Fill(context.getString(R.string.sql_select_shop_phone));

                // Only the phone column of the first row is used.
                while (results.next()) {
                    ShopPhone = results.getString("phone");
                    break;
                }

                // Strips every non-digit, e.g. "(555) 010-2000" becomes "5550102000". If no row
                // was found or the value holds no digits, the result is "" and no request is sent.
                ShopPhone = ShopPhone.replaceAll("\\D+", "");

                if (!ShopPhone.equals("")) {
                    String ActionURL = String.format(URL_MOBILE_ACTION, ShopPhone, params[0]);

                    URL url = new URL(ActionURL);

                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                    in.readLine();

                    in.close();
                }
            } catch (Exception ex) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }

    public void PrintLube(String Odometer)
    {
        SubmitAction task = new SubmitAction();
    }

    /**
     * The URL must be absolute; new URL throws on a malformed one, and the task catches that.
     */
    public void Execute(String URL) {
        SubmitAction task = new SubmitAction();
        task.execute(URL, "");
    }

    private class SubmitAction extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Execute passes "" as the second argument, so the task returns "" on success and
            // "ERROR" on any failure, though onPostExecute ignores the value.
            String ReturnVal = params[1];

            try {
                URL url = new URL(params[0]);

                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                in.readLine();

                in.close();
            } catch (Exception ex) {
                ReturnVal = "ERROR";
            }

            return ReturnVal;
        }

        @Override
        protected void onPostExecute(String result)
        {
        }
    }
}
