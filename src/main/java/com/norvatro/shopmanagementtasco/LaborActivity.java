/*
 * Shows and edits one labor line: its description, hours and pictures. onCreate reads LineItemID
 * and IsEditable from the intent, enables the fields only when the line is editable, wires the
 * picture grid and starts FillLaborDetails. Every onResume rebuilds the grid through
 * LineItemImages. Grid position 0 takes a new picture, and later positions open or delete a stored
 * one. Leaving by back or the up arrow saves the fields only when the screen is editable and the
 * details have loaded, so a failed or unfinished load never writes empty fields over stored text.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.sql.ResultSet;

/**
 * A labor line of an order: its details and pictures, saved on back when editable.
 */
public class LaborActivity extends Activity {
    Activity activity;
    boolean IsEditable;
    /**
     * Set only after loaded details reach the fields; it gates the save on back.
     */
    boolean ThreadComplete = false;
    String LineItemID;

    EditText LaborDescriptionEditText, LaborHoursEditText;
    GridView ImageGridView;
    CaptureImage ImageCapture;
    LineItemImages imgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labor);
        activity = this;
        Utilities.applyFonts(findViewById(android.R.id.content), Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        LineItemID = bundle.getString("LineItemID");
        IsEditable = bundle.getBoolean("IsEditable");

        LaborDescriptionEditText = (EditText) findViewById(R.id.LaborDescriptionEditText);
        LaborHoursEditText = (EditText) findViewById(R.id.LaborHoursEditText);
        ImageGridView = (GridView) findViewById(R.id.LaborImageGridView);
        LaborDescriptionEditText.setEnabled(IsEditable);
        LaborHoursEditText.setEnabled(IsEditable);

        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the camera tile that LineItemImages puts first, so tapping it
                // starts a capture; request code 115 is checked again in onActivityResult.
                if (position == 0 && IsEditable) {
                    ImageCapture = new CaptureImage(activity, LineItemID, 1);
                    startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
                } else if (position > 0 && imgs.ImageIDs != null) {
                    Intent intent = new Intent(activity, ImageExpandActivity.class);
                    intent.putExtra("ID", LineItemID);
                    intent.putExtra("ImageUnique", imgs.ImageUniques.get(position));
                    intent.putExtra("ImageType", ImageExpandActivity.ImageType.LineItem);
                    startActivity(intent);
                }
            }
        });
        ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                // A long press on a stored picture, not the camera tile, asks before deleting.
                // Returning true marks the press as handled, so no click follows it.
                if (position > 0 && IsEditable) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Delete Image")
                            .setMessage("Are you sure you want to delete this image?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The image row ID at the same grid position is handed to
                                    // DeleteImageTask.
                                    new DeleteImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgs.ImageIDs.get(position));
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                return true;
            }
        });

        // Runs on the thread pool so the details load alongside the grid fill started in onResume.
        new FillLaborDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is rebuilt on every resume, which picks up changes made while another screen
        // was in front.
        FillImages();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fields are read here on the UI thread and reach the task as values[0] and values[1].
        if (ThreadComplete && IsEditable) {
            new SaveLaborTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LaborDescriptionEditText.getText().toString(), LaborHoursEditText.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it saves under the same conditions as
            // the back key.
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageCapture is the instance created by the camera-tile tap. Once it reports the new
        // picture's key, the listener refreshes the grid.
        if (requestCode == 115 && resultCode == Activity.RESULT_OK) {
            ImageCapture.Save();
            ImageCapture.setOnGuidGeneratedListener(new CaptureImage.OnGuidGeneratedListener() {
                public void onGuidGenerated(String ImageUnique) {
                    FillImages();
                }
            });
        }
    }

    private void FillImages() {
        imgs = new LineItemImages(this, ImageGridView, String.format(getString(R.string.sql_select_lineitem_images), LineItemID), IsEditable);
        imgs.fill();
    }

    private class FillLaborDetails extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // There are three outcomes: the row's two values, two empty strings when the line has
            // no row, or null when the query throws. Null leaves ThreadComplete false, so nothing
            // is saved later.
            try {
                ResultSet results = new BoltOnDataServiceHelper(activity).query(getString(R.string.sql_select_labor_details), LineItemID);
                if (results.next()) {
                    return new String[] { results.getString("LaborDescription"), results.getString("LaborHours") };
                }
            } catch (Exception ex) {
                return null;
            }
            return new String[] { "", "" };
        }

        @Override
        protected void onPostExecute(String[] details) {
            if (details == null) {
                return;
            }
            LaborDescriptionEditText.setText(details[0]);
            LaborHoursEditText.setText(details[1]);
            ThreadComplete = true;
        }
    }

    private class SaveLaborTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... values) {
            try {
                // Parameter order is description, then hours, then LineItemID to pick the row
                // being updated.
                new BoltOnDataServiceHelper(activity).execute(getString(R.string.sql_update_labor_details), values[0], values[1], LineItemID);
            } catch (Exception ex) {
                // already shown by the data service helper
            }
            return null;
        }
    }

    private class DeleteImageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                SQLConnection sql = new SQLConnection(activity);
                ResultSet results = sql.Fill(String.format(getString(R.string.sql_select_lineitem_image_guid), params[0]));
                // Looks up the picture's GUID first. The remote delete is requested only when the
                // GUID is non-empty, and the local row delete follows whether or not a row was
                // found.
                if (results.next() && !results.getString("GUID").equals("")) {
                    new URLExecute(activity).Execute("https://api.example/api/api.aspx?request=imagedelete&guid=" + results.getString("GUID"));
                }
                sql.Execute(String.format(getString(R.string.sql_delete_lineitem_image), params[0]));
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Refreshes the grid whether or not the delete worked, because failures in the
            // background are swallowed.
            FillImages();
        }
    }
}
