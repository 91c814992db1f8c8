/*
 * Creates or edits a vehicle recommendation made of a category, a text and a date. onCreate reads
 * VehicleID and RecommendationID from the intent; an empty RecommendationID means a new record,
 * otherwise category, text and date are prefilled from the extras. Touching the category field, or
 * choosing the standard-note menu item, runs a background query that fills parallel lists and then
 * shows a single-choice dialog whose index maps back into them. The add item validates, formats
 * the date, inserts or updates depending on whether RecommendationID is empty, then closes.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

public class RecommendationActivity extends Activity {

    /**
     * Holds the record being edited; its CategoryID comes from the extras or the category dialog
     * and is checked before saving.
     */
    RecommendationEditItem rec = new RecommendationEditItem();
    
    EditText RecommendationTextEditText;
    EditText RecommendationCategoryEditText;
    DatePicker RecommendationDatePicker;
    
    Activity activity;

    /**
     * CategoryList and CategoryDescList are appended together, so the same index gives a category
     * and its dialog label; the standard note lists pair the same way.
     */
    private ArrayList<Category> CategoryList;
    private ArrayList<String> CategoryDescList;
    private ArrayList<StandardNote> StandardNoteList;
    private ArrayList<String> StandardNoteDescList;
    
    private Typeface font;

    /**
     * Used only to split an existing recommendation's epoch milliseconds into year, month and day
     * for the date picker.
     */
    final Calendar calendar = Calendar.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);
        setTitle(getTitle());

        RecommendationDatePicker = (DatePicker)findViewById(R.id.datePicker);
        RecommendationTextEditText = (EditText) findViewById(R.id.RecommendationTextEditText);
        RecommendationCategoryEditText = (EditText) findViewById(R.id.RecommendationCategoryEditText);

        RecommendationCategoryEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opening the picker on ACTION_DOWN only, and returning true for every event,
                // keeps one touch from opening two dialogs and stops the field from handling the
                // touch itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SetCategory();
                }
                return true;
            }
        });

        Bundle bundle = getIntent().getExtras();
        
        rec.VehicleID = bundle.getString("VehicleID");
        rec.RecommendationID = bundle.getString("RecommendationID");
        
        // A non-empty ID marks an existing recommendation whose values arrive as extras; a new one
        // leaves CategoryID empty until a category is picked.
        if(!rec.RecommendationID.equals("")) {
        	rec.CategoryID = bundle.getString("CategoryID");
            RecommendationCategoryEditText.setText(bundle.getString("CategoryDesc"));
            RecommendationTextEditText.setText(bundle.getString("RecommendText"));
        	calendar.setTimeInMillis(bundle.getLong("RecommendDate"));
        	// Calendar months are zero-based, as updateDate expects, so no adjustment is made
        	// here.
        	RecommendationDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        }
        
        // Set last in onCreate; the save path and the dialogs read it later.
        activity = this;
    }
    
    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recommendation, menu);
        return true;
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                //Called when the back button on the action bar is clicked
            	onBackPressed();
                break;
            case R.id.action_recommendation_add:
                //Called when the add button is clicked
                SaveRecommendation();
            	break;
            case R.id.action_recommendation_standard_note:
                SetStandardNote();
                break;
            default:
                break;
        }
        // Returns the superclass result after handling, so any item not matched above still gets
        // default handling.
        return super.onOptionsItemSelected(item);
    }
    
    private void SetCategory(){
    	SetCategoryTask task = new SetCategoryTask();
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }
    
    private void SetStandardNote(){
    	SetStandardNoteTask task = new SetStandardNoteTask();
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void SaveRecommendation() {
    	// Doubles single quotes so the text fits a quoted SQL literal; escaping first doesn't
    	// affect the empty check, since an empty string stays empty.
    	rec.RecommendText = RecommendationTextEditText.getText().toString().replace("'", "''");
    	
    	// Both a chosen category and some text are required; the date always has a value from the
    	// picker.
    	if(rec.CategoryID.equals("") || rec.RecommendText.equals(""))
    	{
    		Toast.makeText(activity, "You must complete all of the fields before saving a recommendation",
    		        Toast.LENGTH_SHORT).show();
    	}
    	else
		{
	    	// DatePicker months are zero-based, so 1 is added; the result is month/day/year
	    	// without zero padding, e.g. month index 0 and day 7 give 1/7/ followed by the year.
	    	rec.RecommendDate = String.valueOf(RecommendationDatePicker.getMonth()+1) + "/" + String.valueOf(RecommendationDatePicker.getDayOfMonth()) + "/" + String.valueOf(RecommendationDatePicker.getYear());
			
			SQLConnection sql = new SQLConnection(activity);
			
			String insSQL = new String();
			// An empty RecommendationID selects the insert template keyed by vehicle, otherwise
			// the update template keyed by recommendation; both then take date, text and category
			// in that order.
			if(rec.RecommendationID.equals("")){
				insSQL = getResources().getString(R.string.sql_insert_vehicle_recommendation);
				insSQL = String.format(insSQL, rec.VehicleID, rec.RecommendDate, rec.RecommendText, rec.CategoryID);
			} else {
				insSQL = getResources().getString(R.string.sql_update_vehicle_recommendation);
				insSQL = String.format(insSQL, rec.RecommendationID, rec.RecommendDate, rec.RecommendText, rec.CategoryID);
		        Log.v("TAG", "update rec sql: " + insSQL);
			}
		    
		    sql.ExecuteAsyncDelayed(insSQL);
		    
		    // finish runs as soon as ExecuteAsyncDelayed returns.
		    finish();
		}
    }
    
    private class Category {
    	String CategoryID = "";
    	String Description = "";
    }
    
    private class StandardNote {
    	String Description;
    	String NoteText;
    }
    
    
    /**
     * Mirrors the fields being edited; RecommendDate holds the formatted text sent to SQL.
     */
    private class RecommendationEditItem {
    	String RecommendationID = "";
    	String VehicleID = "";
    	String CategoryText = "";
    	String CategoryID = "";
    	String RecommendDate = "";
    	String RecommendText = "";
    }
    
    /**
     * Loads recommendation categories on a pool thread, then offers them on the UI thread in a
     * single-choice dialog.
     */
    private class SetCategoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try{            	
            	// The lists are recreated on each run, so reopening the picker doesn't duplicate
            	// entries; after an exception, the rows read so far are still shown.
            	CategoryList = new ArrayList<Category>();
            	CategoryDescList = new ArrayList<String>();
            	
            	SQLConnection sql = new SQLConnection(getBaseContext());
            	
            	ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_rec_categories));
            	
            	while(results.next())
            	{
            		Category item = new Category();        	
                	item.Description = results.getString("Description");
                	item.CategoryID = results.getString("CategoryID");
                	
                	CategoryList.add(item);
                	CategoryDescList.add(results.getString("Description"));
            	}
            } catch(Exception e) {
            	Log.d("","");
            }
            return "";
        }
    	
        @Override
        protected void onPostExecute(String result) {
        	if(activity != null) {
	    		if(CategoryList != null && CategoryDescList != null) {
		    		if(CategoryList.size() > 0) {
		    			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		    			// -1 preselects nothing; the tapped index picks from CategoryList, which
		    			// lines up with the labels.
		    			adb.setSingleChoiceItems(CategoryDescList.toArray(new String[CategoryDescList.size()]), -1, new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int which) {
		    			    	rec.CategoryID = CategoryList.get(which).CategoryID;
		    			    	RecommendationCategoryEditText.setText(CategoryList.get(which).Description);
		    			        dialog.dismiss();
		    			    }
		    			});
		    			adb.setNegativeButton("Cancel", null);
		    			adb.setTitle("Category");
		    			adb.show();
		    		}
	    		}
        	}
    	}
    }

    /**
     * Loads the standard notes ordered by description and lets the user pick one as the
     * recommendation text.
     */
    private class SetStandardNoteTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try{
            	StandardNoteList = new ArrayList<StandardNote>();
                StandardNoteDescList = new ArrayList<String>();
            	
            	SQLConnection sql = new SQLConnection(getBaseContext());
            	
            	// The Text column is aliased NoteText so it is read by that name below.
            	ResultSet results = sql.Fill("select  [Description], [Text] AS NoteText from SM.StandardNotes order by description");
            	
            	while(results.next())
            	{
            		StandardNote item = new StandardNote();
                	item.Description = results.getString("Description");
                	item.NoteText = results.getString("NoteText");
                	
                	StandardNoteList.add(item);
                	StandardNoteDescList.add(results.getString("Description"));
            	}
            } catch(Exception e) {
            	Log.d("","");
            }
            return "";
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if(StandardNoteList != null && StandardNoteDescList != null) {
	    		if(StandardNoteList.size() > 0) {
	    			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
	    			// Item 0 is shown preselected; picking a note replaces the whole text field
	    			// rather than appending to it.
	    			adb.setSingleChoiceItems(StandardNoteDescList.toArray(new String[StandardNoteDescList.size()]), 0, new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog, int which) {
	    			    	RecommendationTextEditText.setText(StandardNoteList.get(which).NoteText);
	    			        dialog.dismiss();
	    			    }
	    			});
	    			adb.setNegativeButton("Cancel", null);
	    			adb.setTitle("StandardNote");
	    			adb.show();
	    		}
        	}
        }
    }
}
