/*
 * Shows the images attached to one MPI detail in a grid and lets the user add, open or delete
 * them. The detail ID, the title and a flag for opening the camera at once arrive as intent
 * extras. FillImages rebuilds the grid through LineItemImages on every resume and again after each
 * capture or deletion. Position 0 of the grid acts as the capture tile, so image entries start at
 * position 1. On back, the activity returns the image count and the detail ID to its caller.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.sql.ResultSet;

public class MPIImageActivity extends Activity {
	
	GridView ImageGridView;
	
	LineItemImages imgs;
	
	/**
	 * Gates the capture tile, and FillImages passes it on to LineItemImages.
	 */
	boolean IsEditable = true;
	
	String MPIDetailID;
	
	/**
	 * Holds the pending capture so that onActivityResult can save the picture file it created.
	 */
	CaptureImage ImageCapture;
	boolean ImageCaptureOnCreate = false;
	
	Activity activity;
	
	private Typeface font;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpi_image);
        activity = this;
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        ImageGridView = (GridView)findViewById(R.id.MPIImageGridView);
        Bundle bundle = getIntent().getExtras();
        MPIDetailID = bundle.getString("MPIDetailID");
        ImageCaptureOnCreate = bundle.getBoolean("ImageCaptureOnCreate");
				
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		
		setTitle(bundle.getString("Title"));
		
		// on-click event of the GridView
		ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 starts the camera; request code 115 is the one onActivityResult
				// handles.
				if (position == 0 && IsEditable) {
					ImageCapture = new CaptureImage(activity, MPIDetailID, 2);
					startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
				}
				else {
					// The lists are read only when both exist and line up, so a tap before the
					// fill completes does nothing.
					if (imgs.ImageIDs != null && imgs.ImageUniques != null && imgs.ImageIDs.size() == imgs.ImageUniques.size()) {
						// An ID of "-1" marks an entry that is not a stored image, so it is not
						// opened.
						if (!imgs.ImageIDs.get(position).equals("-1")) {
							Bundle b = new Bundle();
							b.putString("ImageUnique", imgs.ImageUniques.get(position));
							b.putString("ID", MPIDetailID);
							b.putSerializable("ImageType", ImageExpandActivity.ImageType.MPI);
							
							Intent intent = new Intent(activity, ImageExpandActivity.class);
							intent.putExtras(b);
							activity.startActivity(intent);
						}
					}
				}
			}
		});
		
		// long click to delete image
		ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
				final int SelectedItemPosition = pos;
				// Position 0 is the capture tile, so only positions from 1 up offer deletion.
				// Returning true consumes the press either way, so no click follows it.
				if (SelectedItemPosition > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Delete Image");
					builder.setMessage("Are you sure you want to delete this image?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							DeleteImageTask task = new DeleteImageTask();
							// doInBackground never reads the second array element.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {imgs.ImageIDs.get(SelectedItemPosition), ""});
							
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
				
				return true;
			}
		});
		
		// a picture being taken when the screen was recreated is saved to the same file
		if (savedInstanceState != null && savedInstanceState.containsKey("PictureFile")) {
			ImageCapture = new CaptureImage(activity, MPIDetailID, 2);
			ImageCapture.PictureFile = (File) savedInstanceState.getSerializable("PictureFile");
		} else if (ImageCaptureOnCreate) {
			ImageCapture = new CaptureImage(activity, MPIDetailID, 2);
			startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
		}
		
	}
	
	public void setTitle(CharSequence title) {
		SpannableString s = new SpannableString(title); 
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		getActionBar().setTitle(s); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return(true);
	}
	
	public void onResume() {
        // Refilling on every resume picks up changes made in ImageExpandActivity.
        FillImages();
        
        super.onResume();
    }
	
	private void FillImages() {
        
        String selSQL = getResources().getString(R.string.sql_select_mpi_images);
        selSQL = String.format(selSQL, MPIDetailID);
        
        imgs = new LineItemImages(this, ImageGridView, selSQL, IsEditable);
		
        imgs.fill();
	}
	
	@Override
	public void onBackPressed() {
		
		String ImageCount = "?";
		// The count leaves out the capture tile at position 0, so three entries give "2". It stays
		// "?" while the lists are missing or out of step.
		if (imgs != null && imgs.ImageIDs != null && imgs.ImageIDs.size() == imgs.ImageUniques.size()) {
			ImageCount = String.valueOf(imgs.ImageIDs.size() - 1);
		}
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("ImageCount", ImageCount);
		returnIntent.putExtra("MPIDetailID", MPIDetailID);
		setResult(RESULT_OK,returnIntent);
		
	    super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (ImageCapture != null) {
			// Pairs with the restore in onCreate so that the file survives recreation.
			outState.putSerializable("PictureFile", ImageCapture.PictureFile);
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        switch(requestCode) { 
            case 115: 
                if(resultCode == Activity.RESULT_OK) {
                	// Only a successful capture is saved. The grid is refilled once the saved
                	// image's GUID arrives through GuidGenerated.
                	ImageCapture.Save();
                	ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                }
        }
    }
	
	// once guid is generated we refill images
	class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
	  public void onGuidGenerated(String ImageUnique) {
		  FillImages();
	  }
	}
	
	private class DeleteImageTask extends AsyncTask<String, Void, String> {
	    
	    /**
	     * params[0] is the image ID. The GUID lookup decides whether the remote copy is removed
	     * before the local row is deleted; an empty GUID skips the remote call.
	     */
	    protected String doInBackground(String... params) {
	    	try {
	    		
	    		SQLConnection sql = new SQLConnection(activity);
	        	ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_mpi_image_guid), params[0]));
	        	
	        	if (results.next()) {
	        		String ImageUnique = results.getString("GUID");
	        		
	        		if (!ImageUnique.equals("")) {
	        			URLExecute url = new URLExecute(activity);
	        			url.Execute("https://shop-api.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);		
	        		}
	        		
	        	}
		    			    
		    	// Delete reference to ID
		    	sql.Execute(String.format(getResources().getString(R.string.sql_delete_mpi_image), params[0]));
		    	
	    	}
	    	catch (Exception ex) {
	    		
	    	}
		    
	        return "";
	    }
	
	    protected void onPostExecute(String result) { 
	    	// Runs on the UI thread after the deletion attempt, whether or not it succeeded, so
	    	// the grid matches the database again.
	    	FillImages();
	    }
	}
}
