/*
 * Builds an XML document of one inspection's header and detail rows from SQL queries. It also
 * uploads that inspection as JSON to a web API and shares the link the server returns. UploadMPI
 * shows a progress dialog the user cannot cancel, then runs UploadTask on the thread pool. In the
 * background the task calls getUploadData, posts the JSON, stores the returned id locally,
 * shortens the link, inserts it as a note and, for some share types, fills a message template.
 * onPostExecute closes the dialog and sends the result to an intent, an activity, a toast or a
 * team chat insert, chosen by ShareType. MPIID, ShareType and CustomerEmailAddress are instance
 * fields shared by the caller and the task.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class MPIXML {
    private Context context;
    private String MPIID;
    /**
     * Set by the background task only for the email share type and read in onPostExecute as the
     * mailto recipient; it stays "" when the email query returns no row.
     */
    private String CustomerEmailAddress = "";
    /**
     * Overwritten by UploadMPI before the task starts; both doInBackground and onPostExecute
     * compare it against the constants below with equals.
     */
    private String ShareType = MPI_SHARETYPE_CHOOSER;
    /**
     * Created in UploadMPI and dismissed in onPostExecute, so UploadMPI must be the way the task
     * is started.
     */
    private Dialog UploadDialog;

    /**
     * Share type codes are compared as strings. A value outside these six still uploads and stores
     * the link, but no branch in onPostExecute matches it, so nothing is shown.
     */
    public static final String MPI_SHARETYPE_CHOOSER = "0";
    public static final String MPI_SHARETYPE_MESSAGE_MANAGER = "1";
    public static final String MPI_SHARETYPE_EMAIL = "2";
    public static final String MPI_SHARETYPE_BROWSER = "3";
    public static final String MPI_SHARETYPE_TEAMCHAT = "4";
    public static final String MPI_SHARETYPE_NOTE_ONLY = "5";

    /**
     * MPIID is the format argument of every query resource this class uses.
     */
    public MPIXML(Context c, String mpiid) {
        context = c;
        MPIID = mpiid;
    }

    /**
     * Each non-null, non-empty column becomes an element whose tag is the column name and whose
     * text goes through Utilities.FormatXML; null or empty columns are left out entirely. For
     * example, ReportTitle "Brakes" with a null Odometer gives
     * <header><ReportTitle>Brakes</ReportTitle></header>. Any exception makes the method return
     * "".
     */
    public String ConvertMPIToXML() {
        String xmlResults = "";
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
            sb.append("<header>");

            SQLConnection sql = new SQLConnection(context);
            ResultSet results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_xml_header), MPIID));
            ResultSetMetaData meta;
            // Only the first header row is read; with no row the output holds an empty
            // <header></header>.
            if (results.next()) {
                meta = results.getMetaData();
                int columnCount = meta.getColumnCount();
                // JDBC column indexes start at 1, so the loop runs from 1 to columnCount
                // inclusive.
                for (int i = 1; i < columnCount + 1; i++) {
                    String name = meta.getColumnName(i);
                    if (results.getString(name) != null && !results.getString(name).equals("")) {
                        sb.append("<" + name + ">");
                        sb.append(Utilities.FormatXML(results.getString(name)));
                        sb.append("</" + name + ">");
                    }
                }
            }
            sb.append("</header>");

            sb.append("<details>");
            results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_xml_details), MPIID));
            // Metadata is read once before the loop because every detail row has the same columns;
            // each row becomes one detailitem.
            meta = results.getMetaData();
            int columnCount = meta.getColumnCount();
            while (results.next()) {
                sb.append("<detailitem>");
                for (int i = 1; i < columnCount + 1; i++) {
                    String name = meta.getColumnName(i);
                    if (results.getString(name) != null && !results.getString(name).equals("")) {
                        sb.append("<" + name + ">");
                        sb.append(Utilities.FormatXML(results.getString(name)));
                        sb.append("</" + name + ">");
                    }
                }
                sb.append("</detailitem>");
            }

            sb.append("</details>");
            sb.append("</root>");
            xmlResults = sb.toString();
        } catch (Exception e) {
            Log.d("", "");
        }
        return xmlResults;
    }

    /**
     * Fills an Inspection from the first header row and adds one InspectionPoint per detail row,
     * then serializes it with Gson. If the header query returns no row, the header fields keep
     * their defaults but the points are still added. A failure in either loop is rethrown as
     * RuntimeException, which UploadTask catches and turns into an empty result.
     */
    public String getUploadData() {
        Inspection inspection = new Inspection();
        SQLConnection sql = new SQLConnection(context);
        ResultSet results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_header_upload), MPIID));
        try {
            if (results.next()) {
                // MPIID is read with getInt directly; the other columns go through the
                // SQLHelper.tryGet helpers.
                inspection.mPIID = results.getInt("MPIID");
                inspection.title = SQLHelper.tryGetString(results, "ReportTitle");
                inspection.odometer = SQLHelper.tryGetInt(results, "Odometer");
                // Date columns pass "1900-01-01" as the fallback value to tryGetString; the other
                // calls pass none.
                inspection.dateTimeStamp = SQLHelper.tryGetString(results, "DateTimeStamp", "1900-01-01");

                inspection.customer.customerID = SQLHelper.tryGetString(results, "CustID");
                inspection.customer.firstName = SQLHelper.tryGetString(results,"CustomerFirstName");
                inspection.customer.lastName = SQLHelper.tryGetString(results,"CustomerLastName");
                inspection.customer.company = SQLHelper.tryGetString(results,"CustomerCompany");

                inspection.vehicle.vehicleID = SQLHelper.tryGetString(results, "VehicleID");
                inspection.vehicle.year = SQLHelper.tryGetString(results, "VehicleYear");
                inspection.vehicle.make = SQLHelper.tryGetString(results, "VehicleMake");
                inspection.vehicle.model = SQLHelper.tryGetString(results, "VehicleModel");
                inspection.vehicle.vIN = SQLHelper.tryGetString(results, "VIN");
                inspection.vehicle.license = SQLHelper.tryGetString(results, "License");

                inspection.workOrder.workOrderID = SQLHelper.tryGetString(results, "RepairOrderID");
                inspection.workOrder.locationID = SQLHelper.tryGetString(results,"LocationID");

                inspection.technician.employeeID = SQLHelper.tryGetString(results,"TechnicianId");
                inspection.technician.name = SQLHelper.tryGetString(results,"Technician");
                inspection.serviceWriter.employeeID = SQLHelper.tryGetString(results,"ServiceWriterId");
                inspection.serviceWriter.name = SQLHelper.tryGetString(results,"ServiceWriter");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        results = sql.Fill(String.format(context.getResources().getString(R.string.sql_select_mpi_details_upload), MPIID));
        try {
            while (results.next()) {
                Inspection.InspectionPoint inspectionPoint = new Inspection.InspectionPoint();

                inspectionPoint.mPIID = SQLHelper.tryGetInt(results, "MPIID");
                inspectionPoint.mPIDetailID = SQLHelper.tryGetInt(results, "MPIDetailID");
                inspectionPoint.description = SQLHelper.tryGetString(results, "Description");
                inspectionPoint.category = SQLHelper.tryGetString(results, "Category");
                inspectionPoint.monthInterval = SQLHelper.tryGetInt(results, "MonthInterval");
                inspectionPoint.mileInterval = SQLHelper.tryGetInt(results, "MileInterval");
                inspectionPoint.sequence = SQLHelper.tryGetInt(results, "SequenceNo");
                inspectionPoint.groupName = SQLHelper.tryGetString(results, "GroupName");
                inspectionPoint.recommendText = SQLHelper.tryGetString(results, "RecommendText");
                inspectionPoint.note = SQLHelper.tryGetString(results, "Note");
                inspectionPoint.decision = SQLHelper.tryGetInt(results, "Decision");
                inspectionPoint.lastMiles = SQLHelper.tryGetInt(results, "LastMiles");
                inspectionPoint.lastDate = SQLHelper.tryGetString(results, "LastDate", "1900-01-01");
                inspectionPoint.milesPercent = SQLHelper.tryGetInt(results, "MilesPercent");
                inspectionPoint.datePercent = SQLHelper.tryGetInt(results, "DatePercent");
                inspectionPoint.finalPercent = SQLHelper.tryGetInt(results, "FinalPercent");
                inspectionPoint.calculatedDecision = SQLHelper.tryGetInt(results, "CalculatedDecision");

                // Points are added in the order the details query returns them.
                inspection.inspectionPoints.add(inspectionPoint);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Gson gson = new Gson();

        return gson.toJson(inspection);
    }

    /**
     * Creates and shows a Dialog, so it must be called on the UI thread. The parameter shadows the
     * field, hence the this.ShareType assignment.
     */
    public void UploadMPI(String ShareType) {
        this.ShareType = ShareType;

        UploadDialog = new Dialog(context, R.style.AppDialogTheme);
        UploadDialog.setTitle(context.getResources().getString(R.string.app_name));
        UploadDialog.setContentView(R.layout.dialog_download);
        TextView DescriptionTextView = (TextView) UploadDialog.findViewById(R.id.TitleTextView);
        if (DescriptionTextView != null) {
            DescriptionTextView.setText("Generating Report...");
        }
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        UploadDialog.setCancelable(false);
        UploadDialog.show();


        UploadTask task = new UploadTask();
        // THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.ShareType, "");
    }

    /**
     * The result string is the filled template, the short link, or ""; onPostExecute treats "" as
     * the only failure signal.
     */
    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // ServerResponse is reused three times: first for the server's reply (the inspection
            // id), then for the short link, then for the filled template.
            String ServerResponse = "";

            try {

                String PostData = getUploadData();

                HttpHelper http = new HttpHelper(context);
                // The body is the JSON from getUploadData. An empty reply skips every later step
                // and the task returns "".
                ServerResponse = http.httpPost(String.format("https://api.example/api/api.aspx?request=inspectionupload&productkey=%1$s", App.productKey), PostData, "");

                if (!ServerResponse.equals("")) {
                    SQLHelper sql2 = new SQLHelper(context);
                    // The reply is stored through two updates whose format arguments come in
                    // opposite orders, (MPIID, reply) here and (reply, MPIID) below; each order
                    // must match its resource's placeholders.
                    sql2.execute(String.format(context.getResources().getString(R.string.sql_update_mpi_mpiunique), MPIID, ServerResponse));
                    String ShareURL = "https://inspections.example/inspection.aspx?inspectionid=" + ServerResponse;
                    SQLConnection sql = new SQLConnection(context);
                    sql.Execute(String.format(context.getString(R.string.sql_update_vehicle_inspectionid), ServerResponse, MPIID));
                    UrlShortener shorturl = new UrlShortener(UrlShortener.ShortenType.BOLTON);

                    // When shorten returns "", no note is written. For share types other than
                    // email and message manager the task then returns "" and the failure toast
                    // shows, even though the id is already stored.
                    ServerResponse = shorturl.shorten(ShareURL);

                    if (!ServerResponse.equals("")) {
                        sql.Execute(String.format(context.getResources().getString(R.string.sql_insert_note_for_mpi), String.valueOf(MPIID), ServerResponse));
                    }

                    // Email takes the address from the first row, loads the template from the
                    // shared setting, then replaces its placeholders from the header row. For
                    // example, "Hi [CUSTOMER], see [URL]" with FirstName "Ana" becomes "Hi Ana,
                    // see <short link>". If the setting row or the header row is missing, the
                    // short link is returned unchanged.
                    if (ShareType.equals(MPI_SHARETYPE_EMAIL)) {
                        ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_mpi_emailaddress), MPIID));
                        if (results.next()) {
                            CustomerEmailAddress = results.getString("EmailAddress");
                        }

                        results = sql.Fill(String.format(context.getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI.EmailTemplate"));
                        if (results.next()) {
                            String template = results.getString("value");
                            results = sql.Fill(String.format(context.getString(R.string.sql_select_mpi_header), MPIID));
                            if (results.next()) {
                                template = template.replace("[URL]", ServerResponse);
                                template = template.replace("[TITLE]", results.getString("ReportTitle"));
                                template = template.replace("[CUSTOMER]", results.getString("FirstName"));
                                template = template.replace("[VEHICLE]", results.getString("Year") + " " + results.getString("Make") + " " + results.getString("Model"));
                                // Earlier replacements build up in template; only the last one is
                                // assigned back to ServerResponse.
                                ServerResponse = template.replace("[ORDERNUMBER]", results.getString("OrderNumber"));
                            }
                        }
                    } else if (ShareType.equals(MPI_SHARETYPE_MESSAGE_MANAGER)) {
                        // Same steps as the email branch but with the text template, and no
                        // address lookup.
                        ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI.TextTemplate"));
                        if (results.next()) {
                            String template = results.getString("value");
                            results = sql.Fill(String.format(context.getString(R.string.sql_select_mpi_header), MPIID));
                            if (results.next()) {
                                template = template.replace("[URL]", ServerResponse);
                                template = template.replace("[TITLE]", results.getString("ReportTitle"));
                                template = template.replace("[CUSTOMER]", results.getString("FirstName"));
                                template = template.replace("[VEHICLE]", results.getString("Year") + " " + results.getString("Make") + " " + results.getString("Model"));
                                ServerResponse = template.replace("[ORDERNUMBER]", results.getString("OrderNumber"));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, including the RuntimeException from getUploadData, leaves "" so
                // the failure toast is shown.
                ex.getCause();
                ServerResponse = "";
            }

            return ServerResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread; the dialog is dismissed before any activity starts or toast
            // shows.
            UploadDialog.dismiss();

            if (!result.equals("")) {
                String shareBody = result;

                if (ShareType.equals(MPI_SHARETYPE_CHOOSER)) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your AutoInsight Inspection");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                } else if (ShareType.equals(MPI_SHARETYPE_MESSAGE_MANAGER)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MPIID", MPIID);
                    bundle.putString("MessageText", shareBody);

                    Intent intent = new Intent(context, TextMessageActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (ShareType.equals(MPI_SHARETYPE_EMAIL)) {
                    // If no email row was found the recipient is "", so the mail app opens with no
                    // address.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CustomerEmailAddress, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your AutoInsight Inspection");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else if (ShareType.equals(MPI_SHARETYPE_BROWSER)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // For the browser type no template is applied, so the result is the short link
                    // itself and parses as a URI.
                    i.setData(Uri.parse(shareBody));
                    context.startActivity(i);
                } else if (ShareType.equals(MPI_SHARETYPE_NOTE_ONLY)) {
                    // The note was already inserted in doInBackground; here only the confirmation
                    // is shown.
                    Toast.makeText(context, "The inspection link was sent to the work order as a note.", Toast.LENGTH_LONG).show();
                } else if (ShareType.equals(MPI_SHARETYPE_TEAMCHAT)) {
                    SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                    SQLConnection sql = new SQLConnection(context);
                    // The employee id comes from the key MobileUserActivity saves; "-1" is used
                    // only when the key was never written, since choosing <None> stores "".
                    sql.ExecuteAsync(String.format(context.getString(R.string.sql_insert_team_chat_mpi_url), MPIID, shareBody, settings.getString("MobileUserEmployeeID", "-1")));
                    Toast.makeText(context, "The inspection link was sent to team chat.", Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(context, "Report generation failed, please try again..", Toast.LENGTH_LONG).show();
            }
        }

    }
}
