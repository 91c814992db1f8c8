/*
 * Captures a signature on a drawing view for the repair order whose ID comes in the launching
 * intent's extras, and stores it through a database statement. Saving copies the view's drawing
 * cache, compresses it to JPEG and sends it Base64-encoded, while the close button only clears the
 * drawing.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends Activity {

	DrawView SigCaptureDrawView;
	ImageButton SigCloseImageButton;
	ImageButton SigSaveImageButton;
	Context context;
	String RepairOrderID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		context = this;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry a "RepairOrderID" extra; if it has no extras bundle at
		// all, this line throws.
		RepairOrderID = bundle.getString("RepairOrderID");

		setTitle("Authorization Signature For Order #" + RepairOrderID);
		
		SigCaptureDrawView = (DrawView) findViewById(R.id.SigCaptureDrawView);
		SigCloseImageButton = (ImageButton) findViewById(R.id.SigCloseImageButton);
		SigSaveImageButton = (ImageButton) findViewById(R.id.SigSaveImageButton);

		SigCloseImageButton.setOnClickListener(new ButtonClick());
		SigSaveImageButton.setOnClickListener(new ButtonClick());

		// The drawing cache is enabled here so that getDrawingCache has a bitmap to return when
		// the user saves.
		SigCaptureDrawView.setDrawingCacheEnabled(true);
		SigCaptureDrawView.requestFocus();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // The action-bar up arrow behaves like Back and returns to the previous screen without
	        // saving the signature.
	        case android.R.id.home: 
	            onBackPressed();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	class ButtonClick implements View.OnClickListener {
        public void onClick(View v) {
        	if ( v == SigCloseImageButton ) {
        		SigCaptureDrawView.Clear();
        	} else if ( v == SigSaveImageButton ) {
        		try { 
	    			Bitmap bm = Bitmap.createBitmap(SigCaptureDrawView.getDrawingCache());
	    			ByteArrayOutputStream out = new ByteArrayOutputStream();
	    			// Compresses to JPEG at quality 90, then encodes as Base64 with DEFAULT flags,
	    			// which wrap the encoded text into lines.
	    			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
	    			out.close();
	    			String encodedImage = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	    			SQLConnection sql = new SQLConnection(context);
	    			// The order ID fills the first placeholder and the encoded image the second.
	    			String insSQL = String.format(context.getString(R.string.sql_insert_or_update_signature_image),RepairOrderID, encodedImage);
	    			// The success toast and the return to the previous screen follow straight
	    			// after this call with no check of its outcome. Only an exception thrown
	    			// inside this block shows the failure toast.
	    			sql.ExecuteAsync(insSQL);
	    			Toast.makeText(context, "Signature Saved", Toast.LENGTH_SHORT).show();
	    			onBackPressed();
	            } catch (Exception ex) {
	    			Toast.makeText(context, "Signature Not Saved", Toast.LENGTH_SHORT).show();
	            }
        	}
        }
    } 
}
