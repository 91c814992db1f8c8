/*
 * Loads the IDs and keys of a record's pictures with the given SQL and shows them in a GridView.
 * fill() starts FillTask on the pool. In the background, the task builds fresh lists that start
 * with the camera entry, followed by one entry per row. On the UI thread, it publishes them to
 * ImageIDs and ImageUniques and sets a new adapter. Callers index both public lists by grid
 * position; the lists stay null until the first fill finishes and are replaced, not changed, by
 * each later fill.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Fills a grid with the pictures of a record. Position 0 is the take-a-picture tile, kept in
 * ImageIDs/ImageUniques as "-1"/"".
 */
public class LineItemImages {
    public ArrayList<String> ImageIDs;
    public ArrayList<String> ImageUniques;

    private Activity activity;
    private GridView grid;
    private String sql;
    private boolean editable;

    public LineItemImages(Activity activity, GridView grid, String sql, boolean editable) {
        this.activity = activity;
        this.grid = grid;
        this.sql = sql;
        this.editable = editable;
    }

    public void fill() {
        new FillTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class FillTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built per task and swapped in only in onPostExecute, so a running load never alters the
         * lists that click handlers are reading.
         */
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> uniques = new ArrayList<String>();

        @Override
        protected Void doInBackground(Void... params) {
            // The camera entry goes in before the query, so even a failed query leaves position 0
            // in place.
            ids.add("-1");
            uniques.add("");
            try {
                ResultSet results = new SQLConnection(activity).Fill(sql);
                while (results.next()) {
                    ids.add(results.getString("ImageID"));
                    uniques.add(results.getString("ImageUnique"));
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ImageIDs = ids;
            ImageUniques = uniques;
            // 100 dp converted to pixels; for example, density 2.0 gives square cells 200 px on a
            // side.
            final int size = (int) (100 * activity.getResources().getDisplayMetrics().density);
            grid.setAdapter(new ArrayAdapter<String>(activity, 0, uniques) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each call makes a new ImageView, so convertView is never reused.
                    ImageView image = new ImageView(activity);
                    image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The camera icon is shown only when editable; otherwise position 0 is an
                    // empty cell.
                    if (position == 0) {
                        if (editable) {
                            image.setImageResource(android.R.drawable.ic_menu_camera);
                        }
                    } else {
                        // Every other cell loads its picture through ImageLoader, using the key as
                        // the file name.
                        ImageLoader.getInstance().displayImage(String.format("https://images.example/images/%1$s.png", getItem(position)), image);
                    }
                    return image;
                }
            });
        }
    }
}
