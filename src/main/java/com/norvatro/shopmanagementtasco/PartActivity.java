/*
 * Shows and edits one line item's part details and its photo grid, keyed by the LineItemID and
 * IsEditable extras. onCreate wires the fields and grid handlers, then FillPartDetails loads the
 * part on a pool thread and fills the fields. onResume, the capture callback and DeleteImageTask
 * each rebuild the grid through FillImages. Back, or the up arrow, writes the fields with
 * SavePart, but only when the item is editable and the load has succeeded, which ThreadComplete
 * records. When not editable the fields are locked, the history query is read, and neither capture
 * nor delete is offered.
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.sql.ResultSet;

public class PartActivity extends Activity {
    
    Activity activity;
    /**
     * When false, the fields lock, position 0 no longer starts a capture, long press offers no
     * delete, back does not save, and the history query is read.
     */
    Boolean IsEditable;

    GridView ImageGridView;
    CaptureImage ImageCapture;
    /**
     * Replaced on each FillImages call; the grid click handlers index its ImageIDs and
     * ImageUniques lists by grid position.
     */
    LineItemImages imgs;

    EditText PartNoEditText, PartDescriptionEditText, PartQuantityEditText, PartRefNoEditText, PartVendorEditText;

    /**
     * Filled by FillPartDetails on a worker thread and shown by its onPostExecute; SavePart later
     * reuses them to hold the quote-escaped field text.
     */
    String PartNo = "", PartDescription = "", PartQuantity = "", PartRefNo = "";
    /**
     * Set only in FillPartDetails.onPostExecute; it stays false while loading or after a failed
     * load, so onBackPressed won't write the fields back over the stored part.
     */
    boolean ThreadComplete = false;

    String LineItemID;
    private Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part);
        
        activity = this;
        // The font must be loaded before setTitle below, because the title span is built from it.
        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        setTitle(getTitle());
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Bundle bundle = getIntent().getExtras();
        
        LineItemID = bundle.getString("LineItemID");
        IsEditable = bundle.getBoolean("IsEditable");
        
        PartNoEditText = (EditText) findViewById(R.id.PartNoEditText);
        PartDescriptionEditText = (EditText) findViewById(R.id.PartDescriptionEditText);
        PartQuantityEditText = (EditText) findViewById(R.id.PartQuantityEditText);
        PartRefNoEditText = (EditText) findViewById(R.id.PartRefNoEditText);
        
        ImageGridView = (GridView) findViewById(R.id.PartImageGridView);

        if(!IsEditable) {
            PartNoEditText.setFocusable(false);
            PartNoEditText.setClickable(false);
            PartDescriptionEditText.setFocusable(false);
            PartDescriptionEditText.setClickable(false);
            PartQuantityEditText.setFocusable(false);
            PartQuantityEditText.setClickable(false);
            PartRefNoEditText.setFocusable(false);
            PartRefNoEditText.setClickable(false);
        }

        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 starts a capture only when editable; otherwise it is handled like any
                // other image position.
                if(position == 0 && IsEditable) {
                    //The first item takes a new picture
                    ImageCapture = new CaptureImage(activity, LineItemID, 1);
                    // Request code 115 is matched in onActivityResult, which saves the capture
                    // through this same ImageCapture instance.
                    startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
                } else {
                    // The two lists are read by the same index, so a position is used only when
                    // both exist and have equal sizes; an ID of "-1" opens nothing.
                    if (imgs.ImageIDs != null && imgs.ImageUniques != null) {
                        if (imgs.ImageIDs.size() == imgs.ImageUniques.size()) {
                            //Open the selected line item image
                            if(!imgs.ImageIDs.get(position).equals("-1")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("ImageUnique", imgs.ImageUniques.get(position));
                                bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
                                bundle.putString("ID", LineItemID);

                                Intent intent = new Intent(activity, ImageExpandActivity.class);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView <?> parent, View v, int position, long id) {
                // Copied to a final local so the dialog's Yes handler can still read it after this
                // method returns.
                final int SelectedItemPosition = position;
                // Position 0 is never offered for deletion; the listener returns true in every
                // case, consuming the long press.
                if(SelectedItemPosition > 0 && IsEditable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Delete Image");
                    builder.setMessage("Are you sure you want to delete this image?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteImageTask task = new DeleteImageTask();
                            // Passes the image ID at the position chosen when the dialog opened;
                            // the task reads only its first argument.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgs.ImageIDs.get(SelectedItemPosition), "");
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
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

        FillPartDetails fill = new FillPartDetails();
        // The second argument comes back as the success result: "" is non-null, so a clean load
        // sets ThreadComplete to true.
        fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    @Override
    public void onResume() {
        //FillImages calls super.onResume()
        FillImages();
    }

    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        // The span runs from index 0 to the full length, so the whole action bar title is drawn in
        // the loaded font.
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Saving needs both an editable item and a successful load; SavePart hands the update to
        // SQLConnection.ExecuteAsync.
        if(ThreadComplete && IsEditable) {
            SavePart();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes the up arrow through onBackPressed so it saves like the back key; every
                // item returns true.
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }
    
    private void SavePart() {
        // Each single quote is doubled so the text can sit inside quoted SQL literals in the
        // template, e.g. 5' hose becomes 5'' hose.
        PartDescription = PartDescriptionEditText.getText().toString().replace("'", "''");
        PartNo = PartNoEditText.getText().toString().replace("'", "''");
        PartRefNo = PartRefNoEditText.getText().toString().replace("'", "''");
        PartQuantity = PartQuantityEditText.getText().toString().replace("'", "''");
        
        String insSQL = getResources().getString(R.string.sql_update_part_details);
        // Fills the update template's placeholders in this order: line item, description, part
        // number, reference number, quantity.
        insSQL = String.format(insSQL, LineItemID, PartDescription, PartNo, PartRefNo, PartQuantity);

        SQLConnection sql = new SQLConnection(activity);
        sql.ExecuteAsync(insSQL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 115:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful capture is saved; once the image's GUID is generated,
                    // GuidGenerated refreshes the grid.
                    ImageCapture.Save();
                    ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                }
                break;
        }
    }

    /**
     * Callback from CaptureImage that reloads the grid so the new photo appears.
     */
    class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
        public void onGuidGenerated(String ImageUnique) {
            FillImages();
        }
    }

    private void FillImages() {
        String selSQL = getResources().getString(R.string.sql_select_lineitem_images);
        selSQL = String.format(selSQL, LineItemID);
        // A new LineItemImages is built on every refresh, replacing the one the grid handlers
        // read.
        imgs = new LineItemImages(this, ImageGridView, selSQL, IsEditable);
        imgs.fill();
        // Activity requires super.onResume during onResume, and the onResume override relies on
        // this call to meet that.
        super.onResume();
    }

    /**
     * Deletes one line item image by ID. It looks up the GUID, sends an image delete request for
     * that GUID when one exists, deletes the database row either way, and then refreshes the grid.
     */
    private class DeleteImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);

                //Get the image unique
                ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_lineitem_image_guid), params[0]));
                // With no row, no delete request is sent, but the row delete below still runs.
                if (results.next()) {
                    String ImageUnique = results.getString("GUID");

                    if (!ImageUnique.equals("")) { //Send API image delete request
                        URLExecute url = new URLExecute(activity);
                        url.Execute("https://api.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
                    }
                }

                sql.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem_image), params[0]));
            } catch (Exception e) {
            }
            // Any exception is swallowed, and onPostExecute still refreshes the grid.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            FillImages();
        }
    }

    //Fill out the part details
    private class FillPartDetails extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                SQLConnection sql = new SQLConnection(activity);
                String selSQL;
                // Editable items read the current part details; read-only ones use the history
                // query.
                if (IsEditable) {
                    selSQL = getResources().getString(R.string.sql_select_part_details);
                } else {
                    selSQL = getResources().getString(R.string.sql_select_part_details_history);
                }

                selSQL = String.format(selSQL, LineItemID);
                ResultSet results = sql.Fill(selSQL);
                // Only the first row is used; with no row the fields stay empty but the load still
                // counts as a success.
                if (results.next()) {
                    PartNo = results.getString("PartNo");
                    PartDescription = results.getString("PartDescription");
                    PartQuantity = results.getString("PartQuantity");
                    PartRefNo = results.getString("PartRefNo");
                }

            } catch (Exception e) {
                Log.d("", "");
                // A null result marks failure and keeps ThreadComplete false.
                return null;
            }

            return params[1];
        }

        @Override
        protected void onPostExecute(String result) {
            PartNoEditText.setText(PartNo);
            PartDescriptionEditText.setText(PartDescription);
            PartQuantityEditText.setText(PartQuantity);
            PartRefNoEditText.setText(PartRefNo);
            // The fields are set even after a failure, showing whatever values were read before
            // the exception.
            ThreadComplete = result != null;
        }
    }
}
