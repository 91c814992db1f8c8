/*
 * Shows one remote image full screen with a red drawing layer over it, and lets the user share or
 * save the result. The layer exists only after the image download completes, so saving does
 * nothing before then. Saving merges the strokes into a copy of the bitmap, then UpdateImageTask
 * deletes the old remote image and database row, inserts a new row, and uploads the copy as Base64
 * JPEG. UploadComplete ends the flow by closing the progress dialog and leaving the screen; a
 * failure inside the task closes the dialog instead. Sharing writes the shown bitmap into a new
 * MediaStore entry and opens a send chooser.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class ImageExpandActivity extends Activity
{

	public enum ImageType
	{
		LineItem, Vehicle, MPI
	}

	/**
	 * Loaded before setTitle is called in onCreate, since the overridden setTitle spans the title
	 * with it.
	 */
	private Typeface font;
	/**
	 * Null until the image has loaded; ImageSave checks it before doing anything.
	 */
	PaintSurface ImageSurface;
	Activity activity;
	String DateTimeStamp;
	TextView DateTimeStampTextView;
	RelativeLayout ParentLayout;
	private ProgressDialog saveDialog;

	/**
	 * Key of the shown image: builds its download URL and names the remote image and row deleted
	 * on save.
	 */
	String ImageUnique;
	ImageView ImageExpand;
	ImageType type;
	/**
	 * Record the image belongs to; passed to the insert SQL and to ImageUpload.
	 */
	String ID="";

	/**
	 * Built on the UI thread in ImageSave before UpdateImageTask starts, then compressed by that
	 * task.
	 */
	private Bitmap EditedImage;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_expand);

		ParentLayout = (RelativeLayout) findViewById(R.id.ParentLayout);
		DateTimeStampTextView = (TextView) findViewById(R.id.DateTimeStampTextView);
		ImageExpand = (ImageView) findViewById(R.id.ImageExpandImageView);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		setTitle(getTitle());

		// Expects extras ImageUnique, ID and a serialized ImageType; a missing extras bundle
		// throws here.
		Bundle bundle = getIntent().getExtras();
		ImageUnique = bundle.getString("ImageUnique");
		ID = bundle.getString("ID");
		type = (ImageType) bundle.getSerializable("ImageType");

		// ImageLoader is a process-wide singleton, so this config is applied only if nothing has
		// initialised it yet.
		if (!imageLoader.isInited())
		{
			// Background threads at priority 3 (NORM_PRIORITY 5 minus 2), tasks taken in request
			// order, disk cache files named by MD5.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO).build();
			imageLoader.init(config);
		}

		// No memory or disk caching, so each opening downloads the image again; RGB_565 uses two
		// bytes per pixel.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo).showImageForEmptyUri(R.drawable.photo).showImageOnFail(R.drawable.photo).cacheInMemory(false).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		imageLoader.loadImage(String.format("https://images.example/images/%1$s.png", ImageUnique), new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				ImageExpand.setImageBitmap(loadedImage);

				ImageExpand = (ImageView) findViewById(R.id.ImageExpandImageView);

				// Drawing layer placed over the image
				ImageSurface = new PaintSurface(activity);
				// The layer copies the ImageView's layout params and scale so strokes sit over the
				// same area as the image.
				ImageSurface.setLayoutParams(ImageExpand.getLayoutParams());

				// ImageSave reads this drawing cache to merge the strokes, so it must stay
				// enabled.
				ImageSurface.setDrawingCacheEnabled(true);
				ImageSurface.setMODE(PaintSurface.MODE_DRAW);
				ImageSurface.setStroke(PaintSurface.STROKE_MEDIUM);
				ImageSurface.setColor(Color.RED);
				ImageSurface.setScaleX(ImageExpand.getScaleX());
				ImageSurface.setScaleY(ImageExpand.getScaleY());
				ParentLayout.addView(ImageSurface);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_expand, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every handled item still falls through to the superclass result.
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_share:
				ImageShare();
				break;
			case R.id.action_save:
				ImageSave();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Applies the asset font across the whole title; if font were not yet loaded the span
		// would get null.
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(s);
	}

	private void ImageShare()
	{
		// Shares whatever bitmap the view shows, which after a save is the merged image.
		if (ImageExpand.getDrawable() != null)
		{
			Bitmap icon = ((BitmapDrawable) ImageExpand.getDrawable()).getBitmap();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");

			// Each share inserts a new external MediaStore image entry titled "Image" and writes a
			// quality-100 JPEG into it.
			ContentValues values = new ContentValues();
			values.put(Images.Media.TITLE, "Image");
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);

			OutputStream outstream;
			try
			{
				outstream = getContentResolver().openOutputStream(uri);
				icon.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
				outstream.close();
			}
			catch (Exception e)
			{

			}

			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, "Share Image"));
		}
	}

	/**
	 * Bakes the strokes into the image, shows the result, clears the layer and starts the upload;
	 * the progress dialog stays up until UploadComplete or a failed task dismisses it.
	 */
	private void ImageSave()
	{
		// Nothing to save until the image and its drawing layer are shown
		if (ImageSurface == null)
		{
			return;
		}

		saveDialog = new ProgressDialog(activity);
		saveDialog.setIndeterminate(true);
		saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		saveDialog.setMessage("Saving. . . ");
		saveDialog.setProgressNumberFormat(null);
		saveDialog.setProgressPercentFormat(null);
		saveDialog.show();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;

		Bitmap OriginalImage = ((BitmapDrawable) ImageExpand.getDrawable()).getBitmap();

		// The copy is mutable so a Canvas can draw on it; the loaded bitmap itself is untouched.
		EditedImage = OriginalImage.copy(Bitmap.Config.RGB_565, true);

		// Merge the drawing layer into the image
		Bitmap drawing = Bitmap.createScaledBitmap(ImageSurface.getDrawingCache(), EditedImage.getWidth(), EditedImage.getHeight(), false);
		Canvas canvas = new Canvas(EditedImage);
		canvas.drawBitmap(drawing, 0, 0, new Paint());
		ImageExpand.setImageBitmap(EditedImage);
		// Clearing after the merge keeps strokes from showing twice, once in the bitmap and once
		// on the layer.
		ImageSurface.Clear();

		UpdateImageTask t = new UpdateImageTask();
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Reported at once, before the background upload has finished.
		new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE_DRAWING);
	}

	/**
	 * Returns "" once every step has been issued and null when any step throws; only null closes
	 * the dialog here, otherwise UploadComplete does.
	 */
	private class UpdateImageTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// An empty key skips the remote delete request.
				if (!ImageUnique.equals(""))
				{
					URLExecute url = new URLExecute(activity);
					url.Execute("https://api.example/api/api.aspx?request=imagedelete&guid=" + ImageUnique);
				}

				String DeleteSQL = "";
				String InsertSQL = "";
				int ImageType = -1;
				// Maps the type to its SQL templates and the number ImageUpload receives: Vehicle
				// 0, LineItem 1, MPI 2. A null type throws and the task returns null.
				switch (type)
				{
					case LineItem:
					{
						DeleteSQL = getString(R.string.sql_delete_lineitem_image_guid);
						InsertSQL = getString(R.string.sql_insert_lineitem_image);
						ImageType = 1;
						break;
					}
					case MPI:
					{
						DeleteSQL = getString(R.string.sql_delete_mpi_image_guid);
						InsertSQL = getString(R.string.sql_insert_mpi_image);
						ImageType = 2;
						break;
					}
					case Vehicle:
					{
						DeleteSQL = getString(R.string.sql_delete_vehicle_image_guid);
						InsertSQL = getString(R.string.sql_insert_or_update_vehicle_image);
						ImageType = 0;
						break;
					}
				}

				// The old row is removed by image key, then a new one is inserted for ID with an
				// empty second format argument.
				if (!DeleteSQL.equals(""))
				{
					SQLConnection sql = new SQLConnection(activity);
					sql.Execute(String.format(DeleteSQL, ImageUnique));
					sql.Execute(String.format(InsertSQL, ID, ""));
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality-100 JPEG, Base64 encoded with DEFAULT flags, which wrap lines, for the
				// upload body.
				EditedImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

				ImageUpload UploadImage = new ImageUpload(activity, ID, ImageType, encodedImage);
				UploadImage.ExecuteUpload();
				UploadImage.setOnUploadCompleteListener(new UploadComplete());
			}
			catch (Exception e)
			{
				return null;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The save failed; a data service error has been shown by SQLConnection
			if (result == null)
			{
				saveDialog.dismiss();
			}
		}
	}

	/**
	 * Last step of a save: closes the dialog, warns when no key came back, and leaves the screen
	 * either way.
	 */
	class UploadComplete implements ImageUpload.OnUploadCompleteListener
	{

		@Override
		public void onUploadComplete(String ImageUnique)
		{
			saveDialog.dismiss();
			// The parameter shadows the field; an empty key is treated as a failed upload.
			if (ImageUnique.equals(""))
			{
				Toast.makeText(activity, "The image could not be uploaded.", Toast.LENGTH_LONG).show();
			}
			onBackPressed();
		}
	}
}
