/*
 * Binds each WIPItem to a row showing its order number, customer, vehicle, license, status,
 * promised time and picture. As in InspectionItemAdapter, a new row gets the font and an
 * ItemHolder tag once, and a recycled row reuses the holder. The picture is either the item's icon
 * resource or, when the item has an image key, an image that ImageLoader fetches into the same
 * ImageView.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Adapter for the list of open orders, each with its vehicle's picture
 */
public class WIPItemAdapter extends ArrayAdapter<WIPItem> {
    Context context;
    int layoutResourceId;
    /**
     * Kept alongside the array handed to the superclass; getView reads each item from here by
     * position.
     */
    WIPItem data[] = null;

    public WIPItemAdapter(Context context, int layoutResourceId, WIPItem[] data) {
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
            // Casting context to Activity means the adapter must be built with an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // set custom font for all textviews
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);
            holder = new ItemHolder();
            holder.VehicleImageView = (ImageView) row.findViewById(R.id.VehicleImageView);
            holder.WorkOrderTextView = (TextView) row.findViewById(R.id.WorkOrderTextView);
            holder.CustomerTextView = (TextView) row.findViewById(R.id.CustomerTextView);
            holder.VehicleTextView = (TextView) row.findViewById(R.id.VehicleTextView);
            holder.LicenseTextView = (TextView) row.findViewById(R.id.LicenseTextView);
            holder.StatusTextView = (TextView) row.findViewById(R.id.StatusTextView);
            holder.PromisedTextView = (TextView) row.findViewById(R.id.PromisedTextView);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        WIPItem item = data[position];
        // Joins type and number; for example, Type "RO" and WorkOrder 1042 show as "RO# 1042".
        holder.WorkOrderTextView.setText(item.Type + "# " + item.WorkOrder);
        holder.CustomerTextView.setText(item.Customer);
        holder.VehicleTextView.setText(item.Vehicle);
        holder.LicenseTextView.setText(item.License);
        holder.StatusTextView.setText(item.Status);
        // A null Promised shows blank. Otherwise the pattern gives a two-digit month, day and
        // year, then the hour without a leading zero, the minutes and AM or PM; Locale.US keeps
        // the AM/PM text in English.
        holder.PromisedTextView.setText(item.Promised == null ? "" : new SimpleDateFormat("MM/dd/yy h:mma", Locale.US).format(item.Promised));
        // A null or empty key falls back to the icon; each row sets its image one way or the
        // other, so the icon branch replaces any picture left on a recycled row.
        if (item.ImageUnique == null || item.ImageUnique.equals("")) {
            holder.VehicleImageView.setImageResource(item.icon);
        } else {
            ImageLoader.getInstance().displayImage(String.format("https://images.example/images/%1$s.png", item.ImageUnique), holder.VehicleImageView);
        }

        return row;
    }

    /**
     * Caches the row's views, so recycled rows skip findViewById.
     */
    static class ItemHolder {
        ImageView VehicleImageView;
        TextView WorkOrderTextView;
        TextView CustomerTextView;
        TextView VehicleTextView;
        TextView LicenseTextView;
        TextView StatusTextView;
        TextView PromisedTextView;
    }
}
