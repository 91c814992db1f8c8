/*
 * Binds an array of PhoneItem entries to list rows that show number, extension and description.
 * getView reuses recycled rows and keeps their three TextViews in an ItemHolder tag. It inflates,
 * styles and tags a row only when none is passed in.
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

public class PhoneItemAdapter extends ArrayAdapter<PhoneItem> {
    Context context;
    int layoutResourceId;
    /**
     * Kept alongside the superclass copy; getView reads entries from this array by position.
     */
    PhoneItem data[] = null;

    public PhoneItemAdapter(Context context, int layoutResourceId, PhoneItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;
    	ItemHolder holder = null;
 
        if (row == null) {
            // The context must be an Activity, since its layout inflater is taken through a cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            // The font is loaded only for newly inflated rows; recycled rows keep the styling they
            // got here.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);
            
            holder = new ItemHolder();
            holder.PhoneNumTextView = (TextView) row.findViewById(R.id.PhoneNumTextView);
            holder.DescriptionTextView = (TextView) row.findViewById(R.id.DescriptionTextView);
            holder.PhoneNumExtTextView	= (TextView) row.findViewById(R.id.PhoneNumExtTextView);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }
 
        PhoneItem item = data[position];
        holder.PhoneNumTextView.setText(item.PhoneNum);
        
        // An empty or single-space extension shows nothing; otherwise it is prefixed, so 204 shows
        // as x204.
        if(item.PhoneExt.isEmpty() || item.PhoneExt.equals(" ")) {
        	holder.PhoneNumExtTextView.setText("");
        }
        else
        {
        	holder.PhoneNumExtTextView.setText("x" + item.PhoneExt);
        }
        
        holder.DescriptionTextView.setText(item.Description);
       
        return row;
    }
    
    static class ItemHolder {
    	TextView PhoneNumTextView;
    	TextView DescriptionTextView;
    	TextView PhoneNumExtTextView;
    }
}
