package com.norvatro.shopmanagementtasco;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.sql.Connection;

/**
 * SQLConnection provides an interface to execute queries and inserts.
 */
public class SQLConnection extends Application {
    final String User = "YOUR_DB_USER";
    final String Password = "YOUR_DB_PASSWORD";
    String alert_message = "";
    Connection conn = null;
    Context context = null;
    Runnable dbalert;
    public SQLConnection(Context c)
    {
        context = c;
        dbalert = new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(context, alert_message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    // create the connection string
    private String ConnectionString()
    {
        SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        String IP = settings.getString("IpAddress", "192.168.1.0");
        String Port = settings.getString("Port", "1433");
        String Database = settings.getString("Database", "TWret");
        return "jdbc:jtds:sqlserver://" + IP + ":" + Port + "/" + Database
                + ";encrypt=false;user=YOUR_DB_USER;password=YOUR_DB_PASSWORD;";
    }

    // execute select query, return result set; a failure is shown and thrown
    public BoltOnDataServiceResultsSet Fill(String SQL)
    {
        SQL = Utilities.insertLocationID(context, SQL);
        return new BoltOnDataServiceHelper(context).query(SQL);
    }

    // execute an insert or update query; a failure is shown and thrown
    public void Execute(String SQL) {
        SQL = Utilities.insertLocationID(context, SQL);
        new BoltOnDataServiceHelper(context).execute(SQL);
    }

    // execute an insert or update query in a separate thread
    public void ExecuteAsync(String SQL){
        ExecuteAsyncTask e = new ExecuteAsyncTask();
        e.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SQL, "");
    }

    public void ExecuteAsyncDelayed(String SQL){
        ExecuteAsyncTask e = new ExecuteAsyncTask();
        e.execute(SQL, "");
    }

    // execute an insert or update query in a separate thread
    private class ExecuteAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String SQL = params[0];
            try {
                Execute(SQL);
            } catch (RuntimeException ex) {
                // already shown by Execute
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // nothing to do in here!
        }
    }

    // table existence is not checked; always reports true
    public boolean TableExists(String TableName)
    {
        return true;
    }

    // table existence is not checked; returns the given default
    public boolean TableExists(String TableName, boolean defaultValue)
    {
        return defaultValue;
    }

    // fixed version number
    public int GetVersion()
    {
        return 99;
    }

}
