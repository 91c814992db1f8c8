/*
 * Renders navigation drawer rows from a string array, giving each of the first five positions its
 * own icon. A row is inflated and given the app font only when no recycled view is supplied; text
 * and icon are set on every call. Position 0 is the user header. Its label comes from the
 * MobileUserEmployeeName setting, or "User" when that is empty, and it has a light gray
 * background.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerItemAdapter extends ArrayAdapter<String> {
	Context context;
	int layoutResourceId;
	String[] objects;

	public DrawerItemAdapter(Context context, int layoutResourceId,
			String[] objects) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.objects = objects;
	}

	/**
	 * Only position 0 sets a background and only positions 0-4 set an icon. So a recycled row
	 * keeps whatever background and icon it last had for any other position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The context must be an Activity, since the cast throws otherwise.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			// Apply Font to listview item
			Typeface font = Typeface.createFromAsset(context.getAssets(),
					"fonts/roboto-light.ttf");
			Utilities.applyFonts(row, font);
			
		}

		LinearLayout ParentLinearLayout = (LinearLayout) row.findViewById(R.id.ParentLinearLayout);
		TextView DrawerItemTextView = (TextView) row
				.findViewById(R.id.DrawerItemTextView);
		ImageView DrawerItemImageView = (ImageView) row
				.findViewById(R.id.DrawerImageView);

		DrawerItemTextView.setText(objects[position]);

		switch (position) {
		case 0:
			String MobileUser = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE).getString("MobileUserEmployeeName", "");
			if (MobileUser.equals("")){
				DrawerItemTextView.setText("User");
			}
			else{
				DrawerItemTextView.setText(MobileUser);
			}
			
			ParentLinearLayout.setBackgroundColor(Color.LTGRAY);
			DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.person));
			break;
		case 1:
			DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.wip));
			break;
		case 2:
			DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.schedule));
			break;
		case 3:
			DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.chat));
			break;
		case 4:
			DrawerItemImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.settings));
			break;
		}
		return row;
	}
}
