/*
 * Works in two steps that must come in order: CreatePictureIntent picks the output file and builds
 * the camera intent, and Save, called once the camera has written that file, does the rest on a
 * background thread. There the picture is read, the insert SQL chosen by ImageType is run for the
 * record ID and the bytes are Base64-encoded; back on the main thread the text goes to
 * ImageUpload, whose completion passes the image key to the listener.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Takes a picture with the camera app, links it to its record (type 0 vehicle, 1 line item,
 * 2 inspection item, 14 employee), uploads it and hands the new image key to the listener.
 */
public class CaptureImage {
    private Activity activity;
    private String ID;
    private int ImageType;
    /**
     * Set only by CreatePictureIntent; calling Save first leaves it null, the read fails and
     * nothing is uploaded.
     */
    File PictureFile;
    private OnGuidGeneratedListener listener;

    public interface OnGuidGeneratedListener {
        void onGuidGenerated(String ImageUnique);
    }

    public CaptureImage(Activity activity, String id, int type) {
        this.activity = activity;
        this.ID = id;
        this.ImageType = type;
    }

    public void setOnGuidGeneratedListener(OnGuidGeneratedListener l) {
        listener = l;
    }

    // the camera intent, writing the picture to a file of the app
    public Intent CreatePictureIntent() {
        // The millisecond timestamp gives each capture its own file.
        PictureFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, "com.norvatro.shopmanagementtasco.provider", PictureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the picture through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public void Save() {
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SaveTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Sized from the file length so one readFully call takes the whole file.
                byte[] picture = new byte[(int) PictureFile.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(PictureFile));
                in.readFully(picture);
                in.close();

                int template;
                // Type 1 and any unknown type fall to the line item template.
                switch (ImageType) {
                    case 0:
                        template = R.string.sql_insert_or_update_vehicle_image;
                        break;
                    case 2:
                        template = R.string.sql_insert_mpi_image;
                        break;
                    case 14:
                        template = R.string.sql_insert_or_update_employee_image;
                        break;
                    default:
                        template = R.string.sql_insert_lineitem_image;
                        break;
                }
                // The insert runs before the upload starts, with ID passed through SQLHelper.param
                // as the first format argument.
                new SQLConnection(activity).Execute(String.format(activity.getString(template), SQLHelper.param(ID), ""));
                return Base64.encodeToString(picture, Base64.DEFAULT);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String encodedImage) {
            if (encodedImage == null) {
                return;
            }
            ImageUpload upload = new ImageUpload(activity, ID, ImageType, encodedImage);
            upload.setOnUploadCompleteListener(new ImageUpload.OnUploadCompleteListener() {
                @Override
                public void onUploadComplete(String ImageUnique) {
                    // An empty key is not passed on, and with no listener set the key is dropped.
                    if (listener != null && !ImageUnique.equals("")) {
                        listener.onGuidGenerated(ImageUnique);
                    }
                }
            });
            upload.ExecuteUpload();
        }
    }
}
