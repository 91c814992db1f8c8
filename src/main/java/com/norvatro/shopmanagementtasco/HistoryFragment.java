/*
 * Shows the lines of a vehicle's earlier orders and opens a tapped line read-only. onCreateView
 * reads the VehicleID argument and wires the list and its click handler. Each onResume starts
 * FillHistoryTask, which queries the history rows on a pool thread. Back on the UI thread, the
 * task stores the rows in HistoryItemList, hides the progress bar and sets the adapter. The click
 * handler looks up HistoryItemList by list position, which works because the stored list and the
 * adapter's array are built from the same items in the same order.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of the vehicle's earlier (closed) orders; a tap opens a line read-only.
 */
public class HistoryFragment extends Fragment {
    private String VehicleID;
    private ListView HistoryListView;
    private ProgressBar HistoryProgressBar;
    private List<OrderItem> HistoryItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(rootView, font);

        // VehicleID is bound twice into the history query, so it must be set before onResume
        // starts the task, and the fragment's arguments must carry it.
        VehicleID = getArguments().getString("VehicleID");
        HistoryListView = (ListView) rootView.findViewById(R.id.HistoryListView);
        HistoryProgressBar = (ProgressBar) rootView.findViewById(R.id.HistoryProgressBar);
        HistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes HistoryItemList directly, because the adapter's array was
                // made from that same list in onPostExecute.
                OpenLine(HistoryItemList.get(position));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the thread pool rather than the serial default executor, so it is not queued
        // behind other tasks. Because it runs on every resume, the list reloads when the user
        // comes back from a line screen.
        new FillHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the screen by the line's Type: PART, LABOR or NOTE. Any other type opens nothing.
     * IsEditable false tells the screen to stay read-only; LaborActivity, for example, disables
     * its fields and skips its save on back.
     */
    private void OpenLine(OrderItem item) {
        Class<?> screen;
        if (item.Type.equals("PART")) {
            screen = PartActivity.class;
        } else if (item.Type.equals("LABOR")) {
            screen = LaborActivity.class;
        } else if (item.Type.equals("NOTE")) {
            screen = NoteActivity.class;
        } else {
            return;
        }
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra("LineItemID", item.LineItemID);
        intent.putExtra("IsEditable", false);
        startActivity(intent);
    }

    private class FillHistoryTask extends AsyncTask<Void, Void, List<OrderItem>> {
        @Override
        protected List<OrderItem> doInBackground(Void... params) {
            List<OrderItem> items = new ArrayList<OrderItem>();
            // Any failure in the query or while reading rows is swallowed, so the list returned
            // holds the rows read up to that point, or none at all.
            try {
                ResultSet results = new BoltOnDataServiceHelper(getActivity())
                        .query(getString(R.string.sql_select_vehicle_history), VehicleID, VehicleID);
                while (results.next()) {
                    OrderItem item = new OrderItem();
                    item.IsJobHeader = results.getBoolean("IsJobHeader");
                    item.Title = results.getString("Title");
                    item.Description = results.getString("Description");
                    item.Category = results.getString("Category");
                    item.Technician = results.getString("Technician");
                    item.LineItemID = results.getString("ID");
                    item.Type = results.getString("Type");
                    items.add(item);
                }
            } catch (Exception ex) {
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<OrderItem> items) {
            // The fragment may have been detached while the query ran; then getActivity() is null
            // and the views are left alone.
            if (getActivity() == null) {
                return;
            }
            HistoryItemList = items;
            HistoryProgressBar.setVisibility(View.GONE);
            // OrderItemAdapter takes an array, so the list is copied into one of the same size and
            // order.
            HistoryListView.setAdapter(new OrderItemAdapter(getActivity(), R.layout.listview_item_order, items.toArray(new OrderItem[items.size()])));
        }
    }
}
