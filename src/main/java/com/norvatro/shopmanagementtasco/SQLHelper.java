/*
 * Runs SQL on background threads through SQLConnection and reports back on the UI thread through
 * one optional listener. It also offers static helpers for escaping text and for reading ResultSet
 * columns with defaults. fill and execute each start a new task on the shared thread pool, so
 * calls can run in parallel and finish in any order. Each task reads the listener only when it
 * finishes, so the listener should be set before calling them. After fill the listener receives
 * the result set, or null when the query threw; after execute it receives null, and only on
 * success.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.os.AsyncTask;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

public class SQLHelper {
    Context context;
    /**
     * One listener is shared by every fill and execute started from this helper; setting a new one
     * affects tasks still running.
     */
    private OnQueryCompleteListener listener;
    public interface OnQueryCompleteListener {
        void onQueryComplete(ResultSet results);
    }

    // constructor
    public SQLHelper(Context context)
    {
        this.context = context;
    }

    public void fill(String query)
    {
        fillTask task = new fillTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    public void execute(String query)
    {
        executeTask task = new executeTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    public void setQueryCompleteListener(OnQueryCompleteListener l){ this.listener = l; }

    private class fillTask extends AsyncTask<String, Void, Void> {
        /**
         * Stays null when the query throws, which is what the listener then receives.
         */
        ResultSet results;

        @Override
        protected Void doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(context);
                results = sql.Fill(params[0]);
            } catch (Exception e) {
                // SQLConnection has shown the failure; the listener gets no results
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onQueryComplete(results);
            }
        }
    }

    private class executeTask extends AsyncTask<String, Void, Void> {
        /**
         * Set only when Execute throws; it keeps the listener silent for a failed write.
         */
        boolean failed;

        @Override
        protected Void doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(context);
                sql.Execute(params[0]);
            } catch (Exception e) {
                // SQLConnection has shown the failure; the listener is not told of a save
                failed = true;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (listener != null && !failed) {
                listener.onQueryComplete(null);
            }
        }
    }

    // fix single quotes in strings before inserting into sql
    public static String param(String input){
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
        // becomes it''s; a null input throws.
        return input.replace("'", "''");
    }

    /**
     * Builds a pair from the first two columns of each row, looked up by their metadata names. Any
     * exception, including one from a null ResultSet, ends the loop and returns the pairs gathered
     * so far, possibly none.
     */
    public static ArrayList<KeyValue> resultSetToKeyValueList(ResultSet results)
    {
        ArrayList<KeyValue> keyValueList = new ArrayList<KeyValue>();
        try {
            ResultSetMetaData meta = results.getMetaData();
            while (results.next()) {
                keyValueList.add(new KeyValue(results.getString(meta.getColumnName(1)), results.getString(meta.getColumnName(2))));
            }
        } catch (Exception e) {
            // do nothing
        }
        return keyValueList;
    }

    public static String tryGetString(ResultSet rs, String column){
        return tryGetString(rs, column, "");
    }
    /**
     * Returns defaultValue when the column is missing, the read fails or the value is SQL NULL.
     * wasNull must come right after getString, since it reports on the last column read.
     */
    public static String tryGetString(ResultSet rs, String column, String defaultValue){
        try {
            String result = rs.getString(column);
            if (!rs.wasNull())
            {
                return result;
            }

        } catch (Exception e) {
            // return default
        }
        return defaultValue;
    }

    public static int tryGetInt(ResultSet rs, String column){
        return tryGetInt(rs, column, 0);
    }
    /**
     * getInt yields 0 for SQL NULL, so wasNull is what tells a stored 0 from NULL. With default
     * -1, a NULL returns -1 while a stored 0 returns 0.
     */
    public static int tryGetInt(ResultSet rs, String column, int defaultValue){
        try {
            int result = rs.getInt(column);
            if (!rs.wasNull())
            {
                return result;
            }

        } catch (Exception e) {
            // return default
        }
        return defaultValue;
    }

}
