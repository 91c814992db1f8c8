/*
 * Binds an array of OrderItem objects to list rows using the view-holder pattern. A row is
 * inflated and its child views are looked up once, then cached in the row's tag for reuse at later
 * positions. Each row shows either the header layout or the child layout, depending on whether the
 * item has a title. The description, category, type, technician, declined label and image icon are
 * then filled from the item.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OrderItemAdapter extends ArrayAdapter<OrderItem> {
	
    int layoutResourceId;
    Context context;
    /**
     * The same array handed to the superclass; getView indexes it directly by position.
     */
    OrderItem[] data = null;
     
    public OrderItemAdapter(Context context, int layoutResourceId, OrderItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;
         
        if(row == null)
        {
            // Casts the context to Activity to get its inflater, so the adapter must be
            // constructed with an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            
            //Set Font
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf"); 
            Utilities.applyFonts(row, font);    	
            
            holder = new ItemHolder();
            holder.ParentLayout = (RelativeLayout) row.findViewById(R.id.ParentLayout);
            holder.ChildLayout = (RelativeLayout) row.findViewById(R.id.ChildLayout);
            holder.DeclinedTextView = (TextView) row.findViewById(R.id.DeclinedTextView);
            holder.HeaderTitleLabel = (TextView) row.findViewById(R.id.HeaderTitleLabel);
            holder.HeaderTitleTextView = (TextView) row.findViewById(R.id.HeaderTitleTextView);
            holder.HeaderDescriptionTextView = (TextView) row.findViewById(R.id.HeaderDescriptionTextView);
            holder.DescriptionCheckBox = (CheckBox) row.findViewById(R.id.DescriptionCheckBox);
            holder.CategoryTextView = (TextView) row.findViewById(R.id.CategoryTextView);
            holder.TypeTextView = (TextView) row.findViewById(R.id.LineTypeTextView);
            holder.TechnicianTextView = (TextView) row.findViewById(R.id.TechnicianTextView);
            holder.ImageCountImageView = (ImageView) row.findViewById(R.id.ImageCountImageView);

            // Later calls that receive this row as convertView read the holder back instead of
            // repeating the findViewById lookups.
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)row.getTag();
        }
         
        OrderItem OrderHeader = data[position];
        // An empty title shows the child layout and any other title shows the header layout. Both
        // visibilities are set on every call because a recycled row may have been showing the
        // other layout.
        if (OrderHeader.Title.equals("")) {
        	holder.ParentLayout.setVisibility(View.GONE);
        	holder.ChildLayout.setVisibility(View.VISIBLE);
        } else {
        	if (!OrderHeader.Title.equals("")) {
            	holder.ChildLayout.setVisibility(View.GONE);
            	holder.ParentLayout.setVisibility(View.VISIBLE);
        	}
        }

        holder.HeaderTitleLabel.setText(OrderHeader.Title.toUpperCase());
        // The declined label appears only for items whose IsIncluded is false.
        if (OrderHeader.IsIncluded) {
        	holder.DeclinedTextView.setVisibility(TextView.GONE);
        } else {
        	holder.DeclinedTextView.setVisibility(TextView.VISIBLE);
        }
        holder.DescriptionCheckBox.setText(OrderHeader.Description.toUpperCase());
        holder.DescriptionCheckBox.setChecked(OrderHeader.IsComplete);
        holder.HeaderDescriptionTextView.setText(OrderHeader.Description.toUpperCase());
        holder.CategoryTextView.setText(OrderHeader.Category);
        holder.TypeTextView.setText(OrderHeader.Type);
        holder.TechnicianTextView.setText(OrderHeader.Technician);

        // The comparison ignores case, so Labor and LABOR get the same background. Every other
        // type, including an empty one, gets the second color.
        if (OrderHeader.Type.toUpperCase().equals("LABOR")) {
    		holder.TypeTextView.setBackgroundColor(Color.parseColor("#81D2FF"));
        } else {
    		holder.TypeTextView.setBackgroundColor(Color.parseColor("#FFB337"));
        } 
        
        // The image icon is hidden only at exactly zero, so any non-zero count shows it.
        if (OrderHeader.ImageCount == 0) {
        	holder.ImageCountImageView.setVisibility(ImageView.GONE);
        } else {
        	holder.ImageCountImageView.setVisibility(ImageView.VISIBLE);
        }
        
        return row;
         
    }
     
    /**
     * Holds the child views of one inflated row and is stored as that row's tag.
     */
    static class ItemHolder
    {
        RelativeLayout ParentLayout;
        RelativeLayout ChildLayout;
        TextView DeclinedTextView;
        TextView HeaderTitleLabel;
        TextView HeaderTitleTextView;
        TextView HeaderDescriptionTextView;
        CheckBox DescriptionCheckBox;
        TextView CategoryTextView;
        TextView TypeTextView;
        TextView TechnicianTextView;
        ImageView ImageCountImageView;

    }
}
