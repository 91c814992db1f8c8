/*
 * Screen for composing and sending a text message to a customer. onCreate reads the lookup IDs and
 * an optional prefilled body from the launching Intent, then starts a background query that fills
 * in the recipient number. Pressing send checks both boxes, copies them into PhoneNum and
 * MessageText, and starts a second task that calls the gateway URL and then records the outgoing
 * message with an INSERT. The screen closes at once and the result appears as a toast. Both tasks
 * read the activity's fields, so the send task uses whatever those fields hold when it runs.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;

public class TextMessageActivity extends Activity {

    /**
     * Lookup keys from the Intent; GetSMSPhoneNumberTask uses the first non-empty one in the order
     * CustID, VehicleID, MPIID.
     */
    private String CustID = "";
    private String VehicleID = "";
    private String MessageText = "";
    private String PhoneNum = "";
    private String MPIID = "";

    private EditText TextMessagePhoneEditText;
    private EditText TextMessageBodyEditText;
    private ImageButton TextMessageSendButton;

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_message);

        activity = this;

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        // The activity must be started with extras, because getExtras returns null otherwise and
        // the getString calls below throw. A missing key only leaves its field null, which the
        // lookup task's checks allow for.
        Bundle bundle = getIntent().getExtras();

        this.CustID = bundle.getString("CustID");
        this.VehicleID = bundle.getString("VehicleID");
        this.MessageText = bundle.getString("MessageText");
        this.MPIID = bundle.getString("MPIID");

        TextMessagePhoneEditText = (EditText)findViewById(R.id.TextMessagePhoneEditText);
        TextMessageBodyEditText = (EditText)findViewById(R.id.TextMessageBodyEditText);
        TextMessageSendButton = (ImageButton)findViewById(R.id.TextMessageSendImageButton);

        TextMessageSendButton.setOnClickListener(new ButtonClick());

        if (MessageText != null && !MessageText.equals("")) {
            TextMessageBodyEditText.setText(MessageText);
        }

        GetSMSPhoneNumber();
    }

    private void GetSMSPhoneNumber() {
        GetSMSPhoneNumberTask task = new GetSMSPhoneNumberTask();
        // Runs on the thread pool rather than the default serial executor, so the lookup is not
        // queued behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void SendSMS() {
        // Re-reads both boxes, so the task sends exactly what is on screen at the moment of the
        // call.
        PhoneNum = TextMessagePhoneEditText.getText().toString();
        MessageText = TextMessageBodyEditText.getText().toString();

        SendSMSTask task = new SendSMSTask();
        task.execute("", "");
    }

    private class SendSMSTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // The result stays "Not Sent" unless the gateway call returns. It is set to "Sent"
            // before the log insert, so a failure while logging still reports success.
            String Result = "Text Message Not Sent";

            try
            {
                String ShopPhone = Utilities.GetShopPhone(activity);
                String MacAddress = Utilities.GetMacAddress(activity, true);
                // Phone and body are URL-encoded as UTF-8, so a body like "Car ready & washed"
                // arrives as one Body parameter instead of being split at the ampersand.
                String ActionURL = "https://sms-gateway.example/sms.aspx?ShopPhone=" + ShopPhone + "&Address=" + MacAddress
                        + "&To=" + URLEncoder.encode(PhoneNum, "UTF-8") + "&Body=" + URLEncoder.encode(MessageText, "UTF-8");

                URL url = new URL(ActionURL);

                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                try {
                    // Only the first line of the reply is read, and it is discarded; opening the
                    // stream is what sends the request.
                    in.readLine();
                } finally {
                    in.close();
                }

                Result = "Text Message Sent";

                String selSQL = "INSERT INTO BOT_Text_Transaction_{LocationID} (PhoneNum, TextMessage, TimeSent, Direction, msgGUID)";
                // Each single quote is doubled, e.g. it's becomes it''s, so the text stays inside
                // one SQL string literal. Direction 'OUT' marks a sent message, and msgGUID is
                // left empty.
                selSQL += "SELECT '" + PhoneNum.replace("'", "''") + "', '" + MessageText.replace("'", "''") + "', getdate(), 'OUT', ''";

                SQLConnection sql = new SQLConnection(activity);
                sql.Execute(selSQL);
            }
            catch (Exception ignored) {
            }

            return Result;
        }

        @Override
        protected void onPostExecute(String Result)
        {
            Toast.makeText(activity, Result, Toast.LENGTH_SHORT).show();
        }
    }

    private class GetSMSPhoneNumberTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String PhoneNum = "";

            try {
                String selSQL = "";

                // Picks the query by the first non-empty ID. If all three are null or empty,
                // selSQL stays "" and no query runs, so the task returns "" and the not-found
                // toast is shown.
                if (CustID != null && !CustID.equals("")) {
                    selSQL = getResources().getString(R.string.sql_select_text_phone_by_custid);
                    selSQL = String.format(selSQL, CustID);
                } else if (VehicleID != null && !VehicleID.equals("")) {
                    selSQL = getResources().getString(R.string.sql_select_text_phone_by_vehicleid);
                    selSQL = String.format(selSQL, VehicleID);
                } else if (MPIID != null && !MPIID.equals("")) {
                    selSQL = getResources().getString(R.string.sql_select_text_phone_by_mpiid);
                    selSQL = String.format(selSQL, MPIID);
                }

                SQLConnection sql = new SQLConnection(activity);

                if (!selSQL.equals("")) {
                    ResultSet results = sql.Fill(selSQL);

                    // Only the first row's number is used; any further matches are ignored.
                    while (results.next()) {
                        PhoneNum = results.getString("PhoneNum");
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.d("", "");
                // Returning null rather than "" makes onPostExecute skip both filling the number
                // and the not-found toast.
                return null;
            }

            return PhoneNum;
        }

        protected void onPostExecute(String result) {

            if (result == null) {
                return; //the failed query is already shown
            }

            if (!result.equals("")){
                TextMessagePhoneEditText.setText(result);
                TextMessageBodyEditText.requestFocus();
            } else {
                Toast.makeText(activity, "A text message number was not found for this customer..", Toast.LENGTH_LONG).show();
            }
        }
    }


    class ButtonClick implements View.OnClickListener {

        public void onClick(View v) {

            if (v == TextMessageSendButton) {
                PhoneNum = TextMessagePhoneEditText.getText().toString();
                MessageText = TextMessageBodyEditText.getText().toString();

                // Both boxes must be non-empty; otherwise nothing is sent and the screen stays
                // open.
                if (PhoneNum.equals("") || MessageText.equals("")) {
                    Toast.makeText(activity, "Please fill out all of the fields...", Toast.LENGTH_SHORT).show();
                } else {
                    SendSMS();

                    // Leaves the screen without waiting for the send task, whose toast appears
                    // after the activity has been left.
                    onBackPressed();
                }
            }
        }
    }

}
