/*
 * Binds StartOrderSearchItem rows to a list row layout, showing either a customer block or a
 * vehicle block for each row. getView inflates a row only when none is recycled and stores its
 * views in an ItemHolder tag. It then fills both blocks from the item at that position and hides
 * the one that does not apply.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StartOrderSearchItemAdapter extends ArrayAdapter<StartOrderSearchItem> {
    Context context;
    int layoutResourceId;
    /**
     * The same array is handed to ArrayAdapter; getView reads items from it by position.
     */
    StartOrderSearchItem[] data = null;

    public StartOrderSearchItemAdapter(Context context, int layoutResourceId, StartOrderSearchItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ItemHolder holder = null;

        // Only new rows are inflated and given the font. Recycled rows keep their font and reuse
        // the holder from their tag, which avoids repeated lookups. The context must be an
        // Activity for the cast to get a layout inflater.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);
            holder = new ItemHolder();
            holder.CustomerTextView = (TextView) row.findViewById(R.id.CustomerVehicleTextView);
            holder.CustomerSubTextView = (TextView) row.findViewById(R.id.CustomerSubTextView);
            holder.VehicleTextView = (TextView) row.findViewById(R.id.VehicleTextView);
            holder.VehicleSubTextView = (TextView) row.findViewById(R.id.VehicleSubTextView);
            holder.CustomerRelativeLayout = (RelativeLayout)row.findViewById(R.id.CustomerRelativeLayout);
            holder.VehicleRelativeLayout = (RelativeLayout)row.findViewById(R.id.VehicleRelativeLayout);
            holder.LineTextView = (TextView) row.findViewById(R.id.LineTextView);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        StartOrderSearchItem item = data[position];

        // VehicleID -1 marks a customer with no vehicle, so the row shows the customer block and
        // its line; any other value shows the vehicle block. Both blocks are filled below either
        // way, so a recycled row never keeps old text.
        if (item.VehicleID.equals("-1")) {
            holder.CustomerRelativeLayout.setVisibility(View.VISIBLE);
            holder.VehicleRelativeLayout.setVisibility(View.GONE);
            holder.LineTextView.setVisibility(View.VISIBLE);

        }else{
            holder.CustomerRelativeLayout.setVisibility(View.GONE);
            holder.VehicleRelativeLayout.setVisibility(View.VISIBLE);
            holder.LineTextView.setVisibility(View.GONE);
        }

        holder.CustomerTextView.setText(item.CustomerName.toUpperCase());
        holder.CustomerSubTextView.setText(item.Address);

        holder.VehicleTextView.setText(item.YMM);
        // Example: License ABC1 and Vin X9 give the text LICENSE: ABC1  VIN: X9, with two spaces
        // before VIN.
        holder.VehicleSubTextView.setText("LICENSE: " + item.License  + "  VIN: " + item.Vin);

        return row;
    }

    /**
     * Caches a row's views, so getView reaches them through the row's tag instead of looking them
     * up again.
     */
    static class ItemHolder {
        TextView CustomerTextView;
        TextView CustomerSubTextView;
        TextView VehicleTextView;
        TextView VehicleSubTextView;
        TextView LineTextView;
        RelativeLayout CustomerRelativeLayout;
        RelativeLayout VehicleRelativeLayout;
        RelativeLayout LineRelativeLayout;
    }
}
