/*
 * Turns an array of RecommendationItem objects into list rows. getView inflates a new row from the
 * given layout only when no recycled view is offered. It then applies the asset font and caches
 * the row's three TextViews in an ItemHolder stored as the row's tag. Recycled rows skip those
 * lookups and only receive the date, category and description of the item at their position.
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
 * Adapter for the list of recommendations
 */
public class RecommendationItemAdapter extends ArrayAdapter<RecommendationItem>  {
    Context context;
    int layoutResourceId;
    /**
     * Kept beside the ArrayAdapter's own copy because getView reads rows straight from this array.
     */
    RecommendationItem data[] = null;
    // constructor
    public RecommendationItemAdapter(Context context, int layoutResourceId, RecommendationItem[] data){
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
            // The context is cast to Activity to reach its inflater, so the adapter must be built
            // with an Activity, not another Context.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // set custom font for all textviews
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            // The font file is loaded from assets only for each newly inflated row; a recycled row
            // already carries it.
            Utilities.applyFonts(row, font);
            holder = new ItemHolder();
            holder.DateNeededTextView = (TextView) row.findViewById(R.id.DateNeededTextView);
            holder.CategoryTextView = (TextView) row.findViewById(R.id.CategoryTextView);
            holder.DescriptionTextView = (TextView) row.findViewById(R.id.DescriptionTextView);
            row.setTag(holder);
        }
        else
        {
            // A recycled row always carries a holder, because every inflated row is tagged with
            // one before it is returned.
            holder = (ItemHolder) row.getTag();
        }

        // Position must be below the length of the constructor's array.
        RecommendationItem item = data[position];
        // The date is shown through its toString form rather than a formatted pattern.
        holder.DateNeededTextView.setText(item.RecommendDate.toString());
        holder.CategoryTextView.setText(item.CategoryDesc);
        holder.DescriptionTextView.setText(item.RecommendText);

        return row;
    }

    static class ItemHolder
    {
        TextView DateNeededTextView;
        TextView CategoryTextView;
        TextView DescriptionTextView;
    }
}
