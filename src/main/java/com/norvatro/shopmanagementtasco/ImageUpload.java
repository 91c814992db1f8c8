/*
 * Uploads one image to a remote API in the background and then stores the key the server returns
 * on the matching local database row. The constructor keeps the linking ID, type code and image
 * data. ExecuteUpload starts a background task that reads the shop phone and strips it to digits.
 * The task then posts an XML body and, on a non-empty reply, runs an UPDATE chosen by the type
 * code. The listener is read only when the task finishes, and it gets the key, or "" on any
 * failure.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.sql.ResultSet;

public class ImageUpload {
    private Context context;
    private OnUploadCompleteListener listener;

    private String ItemID;
    private int ImageType;
    private String ImageData;
    private String LocalID;

    public ImageUpload(Context ctx, String linkingID, int Type, String Data)
    {
        context=ctx;
        ItemID=linkingID;
        ImageType=Type;
        ImageData=Data;
    }
    public void ExecuteUpload()
    {
        ExecuteUploadTask e = new ExecuteUploadTask();
        // The two arguments are ignored by doInBackground. A new task is built on each call
        // because an AsyncTask instance can be executed only once.
        e.execute("","");

    }

    public void setOnUploadCompleteListener(OnUploadCompleteListener newListener){
        this.listener = newListener;
    }
    public interface OnUploadCompleteListener {
        /**
         * Called on the main thread with the server key. The result is "" when no shop phone was
         * found, the server returned nothing, or any step threw.
         */
        void onUploadComplete(String result);
    }

    // Doubles single quotes so a value cannot break out of a SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private class ExecuteUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String NewGuid="";

            try {
                String ShopPhone = "";
                SQLConnection sql = new SQLConnection(context);

                ResultSet results = sql.Fill(context.getResources().getString(R.string.sql_select_shop_phone));
                // Only the first row is read. With no rows ShopPhone stays "", so no upload is
                // attempted.
                if (results.next()) {
                    ShopPhone = results.getString("Phone");
                }
                // Removes every non-digit, so "(555) 123-4567" becomes "5551234567". A SQL NULL
                // phone makes replaceAll throw, which the catch turns into "".
                ShopPhone = ShopPhone.replaceAll("\\D+","");
                if (!ShopPhone.equals("")) {

                    final String ShopPhoneElement = "<shopphone>" + ShopPhone + "</shopphone>";
                    final String ItemIDElement = "<itemid>" + ItemID + "</itemid>";
                    // The type code is sent as decimal text, so 14 becomes "<type>14</type>".
                    final String TypeElement = "<type>" + String.valueOf(ImageType) + "</type>";
                    final String ImageElement = "<image>" + ImageData + "</image>";

                    XMLUpload xupload = new XMLUpload();
                    NewGuid = xupload.PerformUpload(new URL("https://shopapi.example/api/api.aspx?request=imageupload"),
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + ShopPhoneElement + ItemIDElement + TypeElement + ImageElement + "<imagetype>JPG</imagetype></root>");

                    if (!NewGuid.equals(""))
                    {
                        String SQLText = "";
                        Log.v("TAG", "ImageUnique update");
                        //Store the returned image key on the matching record
                        switch (ImageType)
                        {
                            case 0: //vehicle
                                SQLText = "UPDATE dbo.BOT_Mobile_VehicleImage SET ImageUnique = '%1$s' WHERE   VehicleID = '%2$s'";
                                break;
                            case 1: //LineItem
                                // The LineItem and MPI updates only fill rows whose ImageUnique is
                                // still null, so an image row that already has a key keeps it. The
                                // vehicle and employee updates overwrite every row for the ID.
                                SQLText = "UPDATE dbo.BOT_Mobile_LineItemImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND LineItemID = '%2$s'";
                                break;
                            case 2: //MPI
                                SQLText = "UPDATE dbo.BOT_Mobile_MPIImage SET ImageUnique = '%1$s' WHERE ImageUnique is null AND MPIDetailID = '%2$s'";
                                break;
                            case 14: //Employee
                                SQLText = "UPDATE dbo.BOT_Mobile_EmployeeImage SET ImageUnique = '%1$s' WHERE EmployeeID = '%2$s'";
                                break;
                        }
                        if(!SQLText.equals("")){
                            // %1$s takes the key and %2$s the item ID. A key abc and an ID 42 give
                            // "... SET ImageUnique = 'abc' WHERE ... = '42'".
                            SQLText = String.format(SQLText, escapeSql(NewGuid), escapeSql(ItemID));
                            sql.Execute(SQLText);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                NewGuid = "";
            }
            // After an exception this is "", as when nothing came back, so no key is reported
            // whose local update did not run.
            return NewGuid;
        }

        @Override
        protected void onPostExecute(String result) {

            // With no listener set, the result is dropped.
            if (listener != null) {
                listener.onUploadComplete(result);
            }
        }
    }
}
