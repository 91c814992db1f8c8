/*
 * Binds each InspectionItem to a row showing its report title, date, technician, status and its
 * four totals: green, yellow, red and none. Rows are inflated once and then recycled. The first
 * getView for a new row applies the font and caches its TextViews in an ItemHolder stored as the
 * view's tag. Later calls for a recycled row reuse that holder and only reset the text.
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
 * Adapter for the list of a vehicle's inspections
 */
public class InspectionItemAdapter extends ArrayAdapter<InspectionItem> {
    Context context;
    int layoutResourceId;
    /**
     * Kept alongside the array handed to the superclass; getView reads each item from here by
     * position.
     */
    InspectionItem data[] = null;

    public InspectionItemAdapter(Context context, int layoutResourceId, InspectionItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder;

        if (row == null) {
            // Casting context to Activity means the adapter must be built with an Activity, not an
            // application context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // set custom font for all textviews
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            // Done only for newly inflated rows, because recycled rows keep the typeface they were
            // given.
            Utilities.applyFonts(row, font);
            holder = new ItemHolder();
            holder.ReportTitleTextView = (TextView) row.findViewById(R.id.ReportTitleTextView);
            holder.InspectionDateTextView = (TextView) row.findViewById(R.id.InspectionDateTextView);
            holder.TechnicianTextView = (TextView) row.findViewById(R.id.TechnicianTextView);
            holder.InspectionStatusTextView = (TextView) row.findViewById(R.id.InspectionStatusTextView);
            holder.GreenTextView = (TextView) row.findViewById(R.id.GreenTextView);
            holder.YellowTextView = (TextView) row.findViewById(R.id.YellowTextView);
            holder.RedTextView = (TextView) row.findViewById(R.id.RedTextView);
            holder.NoneTextView = (TextView) row.findViewById(R.id.NoneTextView);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        InspectionItem item = data[position];
        holder.ReportTitleTextView.setText(item.ReportTitle);
        holder.InspectionDateTextView.setText(item.InspectionDate);
        holder.TechnicianTextView.setText(item.Technician);
        holder.InspectionStatusTextView.setText(item.InspectionStatus);
        // String.valueOf turns each total into text; setText given a plain int would look it up as
        // a string resource ID instead.
        holder.GreenTextView.setText(String.valueOf(item.GreenTotal));
        holder.YellowTextView.setText(String.valueOf(item.YellowTotal));
        holder.RedTextView.setText(String.valueOf(item.RedTotal));
        holder.NoneTextView.setText(String.valueOf(item.NoneTotal));

        return row;
    }

    /**
     * Caches the row's views, so recycled rows skip findViewById on every bind.
     */
    static class ItemHolder {
        TextView ReportTitleTextView;
        TextView InspectionDateTextView;
        TextView TechnicianTextView;
        TextView InspectionStatusTextView;
        TextView GreenTextView;
        TextView YellowTextView;
        TextView RedTextView;
        TextView NoneTextView;
    }
}
