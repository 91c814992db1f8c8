/*
 * Turns an array of ScheduleItem objects into list rows showing time, customer and vehicle.
 * getView inflates and styles a row only when no recycled view is given, and caches its TextViews
 * in an ItemHolder kept as the row's tag. It then fills those TextViews from the item at that
 * position.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the list of appointments
 */
public class ScheduleItemAdapter extends ArrayAdapter<ScheduleItem>  {
    Context context;
    int layoutResourceId;
    /**
     * getView reads rows from this array, so its order is the order shown in the list.
     */
    ScheduleItem data[] = null;

    // constructor
    public ScheduleItemAdapter(Context context, int layoutResourceId, ScheduleItem[] data){
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    // return a view of a single row
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder;

        if (row == null) {
            // The context must be an Activity, since it is cast to reach the inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // set custom font for all textviews
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            // The asset font is loaded and applied only to newly inflated rows; recycled rows keep
            // the font they got then.
            Utilities.applyFonts(row, font);

            holder = new ItemHolder();
            holder.ScheduleTimeTextView = (TextView)row.findViewById(R.id.ScheduleTimeTextView);
            holder.CustomerTextView = (TextView)row.findViewById(R.id.CustomerTextView);
            holder.VehicleTextView = (TextView)row.findViewById(R.id.VehicleTextView);
            row.setTag(holder);
        }
        else
        {
            // A recycled row always has a holder, since every inflated row is tagged with one
            // before it is returned.
            holder = (ItemHolder)row.getTag();
        }

        // ScheduleFragment builds this array from its current schedule list, so position indexes
        // the same appointment a tap reports.
        ScheduleItem item = data[position];
        holder.ScheduleTimeTextView.setText(item.ScheduleTime);
        holder.CustomerTextView.setText(item.CustomerName);
        holder.VehicleTextView.setText(item.YMM);

        return row;
    }

    static class ItemHolder
    {
        TextView ScheduleTimeTextView;
        TextView CustomerTextView;
        TextView VehicleTextView;
    }
}
