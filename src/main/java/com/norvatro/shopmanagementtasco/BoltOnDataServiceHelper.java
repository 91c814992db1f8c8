package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.content.SharedPreferences;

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

    // run a select; an error answer, or none, throws
    public BoltOnDataServiceResultsSet query(String sql, Object... params) {
        return new BoltOnDataServiceResultsSet(post("query", sql, params));
    }

    // run an insert, update or delete; an error answer, or none, throws
    public void execute(String sql, Object... params) {
        new BoltOnDataServiceResultsSet(post("execute", sql, params));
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
