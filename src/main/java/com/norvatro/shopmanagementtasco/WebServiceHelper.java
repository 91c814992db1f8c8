/*
 * Sends SOAP requests to catalog and order services in the background and hands the parsed results
 * back through listener callbacks. Each public request method fills an XML envelope template and
 * starts an AsyncTask on the thread pool. That task fills in the supplier, finds the service URL
 * through a database lookup cached in a field, sends the envelope with post(), and parses the
 * reply with XMLParser. Results reach callers in onPostExecute on the main thread, so the matching
 * listener must be set before the task ends or the result is dropped. Service addresses and the
 * default supplier are looked up once per helper instance and then reused by later tasks.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServiceHelper {
    /**
     * Cached lookup results, where empty means not yet found; a lookup that fails or returns empty
     * is tried again on the next request.
     */
    private String catalogAddress = "";
    private String addPackageAddress = "";
    private String defaultSupplier = "";

    private Context context;
    private SettingsHelper settings;

    /**
     * One listener per request kind, read only when a task finishes, so every running request of
     * that kind reports to whichever listener is set at that moment.
     */
    private OnRequestCompleteListener listener;
    private OnAddPackageCompleteListener addPackageListener;
    private OnVinDecodeCompleteListener vinDecodeListener;

    public WebServiceHelper(Context _context) {
        context = _context;
        settings = new SettingsHelper(context);
    }

    /**
     * The {Supplier} placeholder is filled later, inside the background task. The five task
     * arguments are the envelope, the SOAP action, the repeated element tag, and the child tags
     * read as key and as text.
     */
    public void getVehicleYears() {
        String xmlData = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><GetVehicleYears xmlns=\"http://www.catalogvendor.example/CatalogService\"><supplierId>{Supplier}</supplierId></GetVehicleYears></s:Body></s:Envelope>";
        String soapAction = "http://www.catalogvendor.example/CatalogService/ICatalogService/GetVehicleYears";
        String parentKey = "a:VehicleYear";
        String code = "a:YearCode";
        String text = "a:YearText";
        GetVehicleDataAsyncTask task = new GetVehicleDataAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData, soapAction, parentKey, code, text);
    }

    public void getVehicleMakes(String year) {
        String xmlData = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><GetVehicleMakes xmlns=\"http://www.catalogvendor.example/CatalogService\"><supplierId>{Supplier}</supplierId><vehicleYear>%1$s</vehicleYear></GetVehicleMakes></s:Body></s:Envelope>";
        // %1$s takes the year; the {Supplier} braces are not format syntax and pass through
        // unchanged for the task to replace.
        xmlData = String.format(xmlData, year);
        String soapAction = "http://www.catalogvendor.example/CatalogService/ICatalogService/GetVehicleMakes";
        String parentKey = "a:VehicleMake";
        String code = "a:MakeCode";
        String text = "a:MakeText";
        GetVehicleDataAsyncTask task = new GetVehicleDataAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData, soapAction, parentKey, code, text);
    }

    public void getVehicleModels(String year, String makeCode) {
        String xmlData = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><GetVehicleModels xmlns=\"http://www.catalogvendor.example/CatalogService\"><supplierId>{Supplier}</supplierId><vehicleYear>%1$s</vehicleYear><vehicleMakeCode>%2$s</vehicleMakeCode></GetVehicleModels></s:Body></s:Envelope>";
        // Positional arguments: %1$s is the year and %2$s the make code, so the call order must
        // match the template.
        xmlData = String.format(xmlData, year, makeCode);
        String soapAction = "http://www.catalogvendor.example/CatalogService/ICatalogService/GetVehicleModels";
        String parentKey = "a:VehicleModel";
        String code = "a:ModelCode";
        String text = "a:ModelText";
        GetVehicleDataAsyncTask task = new GetVehicleDataAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData, soapAction, parentKey, code, text);
    }

    public void addPackageToOrder(String orderID, String packageCode) {
        String xmlData = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><AddPackageToOrder xmlns=\"http://www.catalogvendor.example/b2cServices\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><applicationUID>00000000-0000-0000-0000-000000000000</applicationUID><companyId>1</companyId><locationId>{LocationID}</locationId><orderId>%1$s</orderId><packageCode>%2$s</packageCode></AddPackageToOrder></s:Body></s:Envelope>";
        // Unlike {Supplier} in the catalog calls, the location placeholder is filled here on the
        // calling thread, before String.format supplies the order ID and package code.
        xmlData = Utilities.insertLocationID(context, xmlData);
        xmlData = String.format(xmlData, orderID, packageCode);
        AddPackageAsyncTask task = new AddPackageAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData);
    }

    public void getVinDecode(String vin) {
        // Year and make code are fixed at 0, so only the VIN varies between requests.
        String xmlData = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><GetVehicleFromVIN xmlns=\"http://www.catalogvendor.example/CatalogService\"><supplierId>{Supplier}</supplierId><vehicleYear>0</vehicleYear><vehicleMakeCode>0</vehicleMakeCode><vinCode>%1$s</vinCode></GetVehicleFromVIN></s:Body></s:Envelope>";
        xmlData = String.format(xmlData,vin);
        VinDecodeTask task = new VinDecodeTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData);
    }

    public void setRequestCompleteListener(OnRequestCompleteListener requestListener) {
        listener = requestListener;
    }

    public void setAddPackageCompleteListener(OnAddPackageCompleteListener packageListener) {
        addPackageListener = packageListener;
    }

    public void setVinDecodeCompleteListener(OnVinDecodeCompleteListener decodeListener) {
        vinDecodeListener = decodeListener;
    }

    /**
     * Runs the formatted SQL query for the named service and returns the ServiceUrl column of the
     * first row only. Any exception, or a query with no rows, yields an empty string, which the
     * cache getters treat as not yet found. It does database work, so it is called only from
     * doInBackground.
     */
    private String getServiceAddress(String service) {
        String value = "";
        try {
            SQLConnection sql = new SQLConnection(context);
            ResultSet results = sql.Fill(String.format(context.getString(R.string.sql_select_service_address), service));
            if (results.next()) {
                value = results.getString("ServiceUrl");
            }
        } catch (Exception ex) {
        }
        return value;
    }

    private String getCatalogAddress() {
        if (catalogAddress.equals("")) {
            catalogAddress = getServiceAddress("CATWCFService");
        }
        return catalogAddress;
    }

    private String getBoltOnInterfaceAddress() {
        if (addPackageAddress.equals("")) {
            addPackageAddress = getServiceAddress("BoltOnInterfaceService");
        }
        return addPackageAddress;
    }

    /**
     * Read from location settings rather than the database, and cached the same way as the
     * addresses.
     */
    private String getDefaultSupplier() {
        if (defaultSupplier.equals("")) {
            defaultSupplier = settings.getLocationSetting("WcDefaultSupplier");
        }
        return defaultSupplier;
    }

    /**
     * Sends parameters as a UTF-8 POST body and returns the whole reply as text, or an empty
     * string on any exception. An HTTP error status also gives an empty string, because
     * getInputStream throws for status 400 and above. An empty contenttype or soapAction leaves
     * that header out.
     */
    private String post(String uri, String parameters, String contenttype, String soapAction) {
        String result = "";
        try {
            if (uri.toLowerCase().contains("http://localhost")) {
                // Replace localhost with the server address configured in the settings
                String ip = context.getSharedPreferences("MySettings", context.MODE_PRIVATE).getString("IpAddress", "192.168.1.0");
                uri = uri.replace("http://localhost", "http://" + ip);
            }
            HttpURLConnection connection = HttpHelper.getConnection(new URL(uri));
            connection.setRequestMethod("POST");
            if (!contenttype.equals("")) {
                connection.setRequestProperty("Content-Type", contenttype);
            }
            // The body is encoded once so that Content-Length counts bytes, not characters; for
            // example, ten characters including one two-byte UTF-8 character give a length of 11.
            byte[] body = parameters.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(body.length));
            connection.setRequestProperty("connection", "close");
            if (!soapAction.equals("")) {
                connection.setRequestProperty("SOAPAction", soapAction);
            }
            // Redirects are not followed, so the body of a redirect reply is returned as the
            // result.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Connect to the server
            connection.connect();

            //Write
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            // Reads in chunks of 2048 characters until read returns -1 at the end of the stream;
            // the reader decodes with the default charset.
            char[] buf = new char[2048];
            int charsRead;
            // Read array of chars and append to the response StringBuffer until everything is read
            while ((charsRead = rd.read(buf, 0, 2048)) > 0) {
                response.append(buf, 0, charsRead);
            }
            result = response.toString();
            rd.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public enum VehicleDataType {
        YEAR, MAKE, MODEL
    }

    public interface OnRequestCompleteListener {
        void onRequestComplete(ArrayList<KeyValue> items);
    }

    public interface OnAddPackageCompleteListener {
        void onAddPackageComplete(boolean isSuccess);
    }

    public interface OnVinDecodeCompleteListener {
        void onVinDecodeComplete(VehicleDetail vehicle);
    }

    /**
     * Runs one list request: fills in the supplier, posts to the catalog, and adds a KeyValue for
     * each parentKey element, built from its code and text children. vehicleData is filled on the
     * worker thread and handed over in onPostExecute. If any step throws, the items parsed so far,
     * possibly none, are still delivered.
     */
    private class GetVehicleDataAsyncTask extends AsyncTask<String, Void, String> {
        ArrayList<KeyValue> vehicleData = new ArrayList<KeyValue>();

        @Override
        protected String doInBackground(String... params) {
            String xmlData = params[0];
            String soapAction = params[1];
            String parentKey = params[2];
            String code = params[3];
            String text = params[4];
            try {
                // The catalog address lookup queries the database, which is why it happens here on
                // the worker thread rather than in the public methods.
                xmlData = xmlData.replace("{Supplier}", getDefaultSupplier());
                String results = post(getCatalogAddress(), xmlData, "text/xml", soapAction);
                if (!results.equals("")) {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(results);
                    NodeList nl = doc.getElementsByTagName(parentKey);

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        vehicleData.add(new KeyValue(parser.getValue(e, code), parser.getValue(e, text)));
                    }
                }
            } catch (Exception ex) {
            }
            // The return value carries nothing; results travel through vehicleData.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // If no listener is set, the parsed list is discarded.
            if (listener != null) {
                listener.onRequestComplete(vehicleData);
            }
        }
    }

    /**
     * Posts the prepared envelope to the bolt-on service address and passes the raw reply to
     * onPostExecute.
     */
    private class AddPackageAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String results = "";
            try {
                String url = getBoltOnInterfaceAddress();
                String soapAction = "http://www.catalogvendor.example/b2cServices/AddPackageToOrder";
                String xmlData = params[0];
                results = post(url, xmlData, "text/xml", soapAction);
            } catch (Exception ex) {
            }
            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            if (addPackageListener != null) {
                boolean isSuccess = false;
                // Success means the reply contains SUCCESS anywhere in its text; the empty reply
                // from a failed post gives false.
                if (result.contains("SUCCESS")) {
                    isSuccess = true;
                }
                addPackageListener.onAddPackageComplete(isSuccess);
            }
        }
    }

    /**
     * vehicle stays null when the post fails, the reply is empty, no GetVehicleFromVINResult
     * element is present, or parsing throws; in each of these cases the listener receives null.
     */
    private class VinDecodeTask extends AsyncTask<String, Void, String> {
        VehicleDetail vehicle;
        @Override
        protected String doInBackground(String... params) {
            String results = "";
            try {
                String url = getCatalogAddress();
                String soapAction = "http://www.catalogvendor.example/CatalogService/ICatalogService/GetVehicleFromVIN";
                String xmlData = params[0];
                xmlData = xmlData.replace("{Supplier}", getDefaultSupplier());
                results = post(url, xmlData, "text/xml", soapAction);
                if (!results.equals("")) {
                    XMLParser parser = new XMLParser();
                    Document doc = parser.getDomElement(results);
                    NodeList nl = doc.getElementsByTagName("GetVehicleFromVINResult");

                    if (nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        vehicle = new VehicleDetail();
                        vehicle.Year = parser.getValue(e, "a:Year");
                        vehicle.Make = parser.getValue(e, "a:MakeText");
                        vehicle.Model = parser.getValue(e, "a:ModelText");
                        vehicle.Engine = parser.getValue(e, "a:EngineText");
                        // Only the three code fields pass through Utilities.replaceWith; the text
                        // fields are stored exactly as parsed.
                        vehicle.MakeId = Utilities.replaceWith(parser.getValue(e, "a:MakeCode"), "", "NULL");
                        vehicle.ModelId = Utilities.replaceWith(parser.getValue(e, "a:ModelCode"), "", "NULL");
                        vehicle.EngineId = Utilities.replaceWith(parser.getValue(e, "a:EngineCode"), "", "NULL");
                    }
                }
            } catch (Exception ex) {
            }
            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            if (vinDecodeListener != null) {
                vinDecodeListener.onVinDecodeComplete(vehicle);
            }
        }
    }
}
