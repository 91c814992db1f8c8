package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the shop's data service. The SQL text (and an optional parameter list bound to its
 * ? marks) is posted as JSON to http://IpAddress:Port/query or /execute; the answer is
 * {"columns":[...],"rows":[[...]]} or {"error":"..."}.
 */
public class BoltOnDataServiceHelper {
    private Context context;

    public BoltOnDataServiceHelper(Context context) {
        this.context = context;
    }

    // run a select; an error answer, or none, is shown and thrown
    public BoltOnDataServiceResultsSet query(String sql, Object... params) {
        try {
            return new BoltOnDataServiceResultsSet(post("query", sql, params));
        } catch (RuntimeException ex) {
            throw alert(ex);
        }
    }

    // run an insert, update or delete; an error answer, or none, is shown and thrown
    public void execute(String sql, Object... params) {
        try {
            new BoltOnDataServiceResultsSet(post("execute", sql, params));
        } catch (RuntimeException ex) {
            throw alert(ex);
        }
    }

    // shown with SQLConnection's own database alert
    private RuntimeException alert(RuntimeException ex) {
        SQLConnection connection = new SQLConnection(context);
        connection.alert_message = String.valueOf(ex.getMessage());
        new Handler(Looper.getMainLooper()).post(connection.dbalert);
        return ex;
    }

    private String post(String action, String sql, Object[] params) {
        SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        String url = "http://" + settings.getString("IpAddress", "192.168.1.0") + ":" + settings.getString("Port", "1433") + "/" + action;
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("database", settings.getString("Database", "TWret"));
        request.put("sql", sql);
        request.put("params", params);
        return new HttpHelper(context).httpPost(url, new Gson().toJson(request), "application/json; charset=utf-8");
    }
}
