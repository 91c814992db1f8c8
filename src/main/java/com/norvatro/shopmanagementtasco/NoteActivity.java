/*
 * Shows and edits the note of one line item, along with a grid of that item's images. onCreate
 * reads the line item ID and the edit flag from the intent extras, wires the grid's tap and
 * long-press handlers, and starts FillNoteDetails to load the note text on a background thread.
 * onResume rebuilds the image grid through FillImages. In edit mode, tapping the first grid cell
 * launches the camera through CaptureImage; the result returns to onActivityResult under request
 * code 115, which saves the picture and refreshes the grid once its GUID is reported.
 * Long-pressing an image removes it through DeleteImageTask, and pressing back writes the note
 * only after the load has finished.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.sql.ResultSet;

public class NoteActivity extends Activity {
	
	//Fields
	Activity activity;
	GridView ImageGridView;
	CaptureImage ImageCapture;
	EditText NoteTextEditText;
	
	String LineItemID;
	/**
	 * Rebuilt on every FillImages call; the grid handlers index its ImageIDs and ImageUniques
	 * lists by grid position.
	 */
	LineItemImages imgs;
	String NoteText;
	
	
	
	/**
	 * Read from the intent extras. When it is false, the note box cannot take focus, the first
	 * cell does not launch the camera and long presses delete nothing.
	 */
	Boolean IsEditable;
	/**
	 * Becomes true only when FillNoteDetails finishes without an exception. onBackPressed checks
	 * it so a note that never loaded is not written over the stored one.
	 */
	boolean ThreadComplete = false;
	
    /*************************************************
     * Fonts
     */
    private Typeface font; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		
		//Activity
		activity = this;


		//Setup Font
		font = Typeface.createFromAsset(this.getAssets(), "fonts/roboto-light.ttf"); 
		Utilities.applyFonts(findViewById(android.R.id.content), font);	
		// Must run after font is created, because the overridden setTitle reads the font field to
		// style the action bar title.
		setTitle(getTitle());
		
		//Action Bar
        final ActionBar actionBar = getActionBar();
 		actionBar.setDisplayHomeAsUpEnabled(true);
 		
		//Get Intent Values
     	Bundle bundle = this.getIntent().getExtras();
 		LineItemID = bundle.getString("LineItemID"); 
 		IsEditable = bundle.getBoolean("IsEditable");
 		// If the activity was recreated while the camera was open, the picture file kept by
 		// onSaveInstanceState is put into a new CaptureImage so that onActivityResult can still
 		// save it.
 		if (savedInstanceState != null && savedInstanceState.containsKey("PictureFile")) {
 			ImageCapture = new CaptureImage(activity, LineItemID, 1);
 			ImageCapture.PictureFile = (File) savedInstanceState.getSerializable("PictureFile");
 		}
 		
 		
 		//Controls
 		NoteTextEditText = (EditText)findViewById(R.id.NoteTextEditText);
 		ImageGridView = (GridView)findViewById(R.id.NoteImageGridView);
 		
		
		
		//Set Controls Editable
		if (!IsEditable) {
			NoteTextEditText.setFocusable(false);
			NoteTextEditText.setClickable(false);
		}
 		
 		ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {        
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	
		    	// Position 0 is the add-image cell. In read-only mode a tap there falls through to
		    	// the else branch like any other cell.
		    	if (position == 0 && IsEditable) {

		    		ImageCapture = new CaptureImage(activity, LineItemID, 1);
		    		startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
		    		
		    	} else {
		    		if (imgs.ImageIDs != null && imgs.ImageUniques != null) {
		    			// Opens the full image only when both lists are the same length and the
		    			// tapped cell's ID is not -1; for example, IDs [-1, 17] open nothing at
		    			// position 0 but do open position 1.
		    			if (imgs.ImageIDs.size() == imgs.ImageUniques.size() && !imgs.ImageIDs.get(position).equals("-1")) {
							Bundle b = new Bundle();
							b.putString("ID", LineItemID);
							b.putString("ImageUnique", imgs.ImageUniques.get(position));
							b.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
							Intent intent = new Intent(activity, ImageExpandActivity.class);
							intent.putExtras(b);
							activity.startActivity(intent);
		    			}
		    		}
		    	}

		    }
		});	
		
		ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
		    
			@Override
		    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		    
		        final int SelectedItemPosition = pos;
		        
		    	// Position 0 is excluded so the add-image cell can never be offered for deletion.
		    	if (SelectedItemPosition > 0 && IsEditable) {
		    		
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Delete Image");
					builder.setMessage("Are you sure you want to delete this image?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	
					    	DeleteImageTask deltask = new DeleteImageTask();
				    		deltask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgs.ImageIDs.get(SelectedItemPosition), "");
		    				dialog.dismiss();
	    				}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    				}
					});
					
					AlertDialog alert = builder.create();
					alert.show();				
		    	}
		    	
		        // Returning true consumes the long press, so the item click listener does not also
		        // fire for it.
		        return true;
		    }
		});			
		
		
		//Load Controls
		FillNoteDetails task = new FillNoteDetails();
		// doInBackground returns the second argument on success, so its non-null value is what
		// marks a completed load.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
		
		
	};

	@Override
	public void onResume() {
		
		// FillImages makes the super.onResume call that the framework requires from every onResume
		// override.
		FillImages();
		
	}
	
    @Override 
    public void setTitle(CharSequence title) {
         SpannableString s = new SpannableString(title);
         s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         getActionBar().setTitle(s);
    }	
    
	@Override 
	public void onBackPressed() {
		
		super.onBackPressed();
		
		// The superclass has already started finishing the activity; the note is written only if
		// the load succeeded and editing is allowed.
		if (ThreadComplete && IsEditable) {
			SaveNote();
		}

	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        	
        	case android.R.id.home:
				onBackPressed();	
				break;				
        	
        }

        return true;
        
    }	
	
    private void SaveNote() {
    
		// Single quotes are doubled so the text can sit inside a quoted SQL string literal; for
		// example, it's becomes it''s.
		NoteText = NoteTextEditText.getText().toString().replace("'", "''");

	    String insSQL = this.getResources().getString(R.string.sql_update_note_details);
		// The line item ID fills the first placeholder of the resource string and the note text
		// fills the second.
		insSQL = String.format(insSQL, LineItemID, NoteText);
		SQLConnection sql = new SQLConnection(activity);
		sql.ExecuteAsync(insSQL);

    }
   
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The camera app may run while this activity is destroyed, so the target picture file has
    	// to survive recreation.
    	if (ImageCapture != null) {
    		outState.putSerializable("PictureFile", ImageCapture.PictureFile);
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 	
    	
    	super.onActivityResult(requestCode, resultCode, data);
    
    	switch (requestCode) {

            // Matches the request code used when the first grid cell is tapped. A cancelled
            // capture leaves the grid unchanged.
            case 115:
                if (resultCode == Activity.RESULT_OK) {      
        			
                	ImageCapture.Save();
                	ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                	
                }
    	}

    }//onActivityResult    
 
    
	/**
	 * Reloads the grid once CaptureImage reports the GUID of the saved picture, so that the new
	 * image appears.
	 */
	class GuidGenerated implements CaptureImage.OnGuidGeneratedListener  
	{
	    @Override
	    public void onGuidGenerated(String ImageUnique) 
	    {

	    	FillImages();
	    } 

	}//GuidGenerated	
   
	
    private void FillImages() {
    	
		String selSQL = this.getResources().getString(R.string.sql_select_lineitem_images);
		selSQL = String.format(selSQL, LineItemID);
		imgs = new LineItemImages(this, ImageGridView, selSQL, IsEditable);
		imgs.fill();
		
		// Supplies the superclass onResume call for onResume. The same call also runs when this
		// method is reached after a save or a delete.
		super.onResume();
    	
    }     
	
    
	
    /*****************************************************
     * FillNoteDetails
     * 
     *****************************************************/
	private class FillNoteDetails extends AsyncTask<String, Void, String>  
	{
		
	    @Override
	    protected String doInBackground(String... params) 
	    {		    	
	    	try 
	    	{

				SQLConnection sql = new SQLConnection(activity);
				
				String selSQL;
				selSQL = getResources().getString(R.string.sql_select_note_details);
				selSQL = String.format(selSQL, LineItemID);
				ResultSet results = sql.Fill(selSQL);
				if (results.next())
				{
					// Stored in the shared field on the worker thread and moved into the edit box
					// only in onPostExecute, which runs on the UI thread. If no row matches,
					// NoteText keeps its earlier value.
					NoteText = results.getString("NoteText");
				}
			
	    	
	    	} catch (Exception e) { Log.d("", ""); return null;}	  		    		    		

	        // Returns the empty string passed in by onCreate, which is non-null; the catch above
	        // returns null, so onPostExecute can tell success from failure.
	        return params[1];
	    	
	    }
	    
	    protected void onPostExecute(String result) {
	    	 
	    	NoteTextEditText.setText(NoteText);
	    	 
	        ThreadComplete = result != null;
	    	 
	    }
	}		    	
   
	
	

/**
 * Deletes one line item image by its record ID in arg0[0]. It looks up the image GUID, asks the
 * image web service to delete the stored file when the GUID is not empty, and then deletes the
 * database record.
 */
private class DeleteImageTask extends AsyncTask<String, Void, String> 
{		
	
	
	@Override
	protected String doInBackground(String... arg0) {

    	try {
    			
    			SQLConnection sql = new SQLConnection(activity);

    			
        	    //Get image_guid
        	    ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_lineitem_image_guid), arg0[0]));
        	    if (results.next()) {

        	    		//Delete Image
        	    		String ImageUnique = results.getString("GUID");
        	    		// With an empty GUID no remote request is sent, but the database record
        	    		// below is still deleted.
        	    		if (!ImageUnique.equals("")) {
        	        		URLExecute url = new URLExecute(activity);
							url.Execute("https://shop-service.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
        	    		}

        	    }
        	    
        	    //Delete image record
        	    sql.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem_image), arg0[0]));              	    
        	    
        	    
        	    
    	} catch (Exception e) {
    	}

		return "";
		
	}		
	
	
	
	protected void onPostExecute(String result) {
		
		// Reloads the grid so the removed image disappears. This runs even when an exception
		// stopped the deletion partway.
		FillImages();
		
	}	    	
	
}//DeleteImageTask;	
	
}
