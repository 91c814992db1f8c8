/*
 * Shows one multipoint inspection, whose ID comes in the launching intent, by loading its detail
 * rows and its header in two background tasks and then building one card per row, placed under
 * group title cards. Each item view reports decision changes, which keep four running tallies
 * (green, yellow, red, undecided) that size the progress row and set the status to "In Progress".
 * Status and technician pickers, a pass-all action and share choices write back through
 * SQLConnection. Leaving offers to mark the inspection complete once more than 75 percent of items
 * are decided, and always returns the ID as the result.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MPIActivity extends Activity {
	/**
	 * Raw ID from the intent; SQL built in this class receives it through mpiIdValue, while
	 * UploadMPI hands it to MPIXML unchanged.
	 */
	private String MPIID;
	private String VehicleID;
	private LinearLayout ParentLayout;
	private Button MPINextButton;
	private Button MPIPrevButton;
	private RelativeLayout VehicleInfoRelativeLayout;
	private ImageButton VehicleImageButton;
	private TextView VehicleDetailsTextView;
	private ProgressBar VehicleProgressBar;
	private Typeface font;
	private String Technician = "";
	private String ReportTitle = "Multipoint Inspection";
	private String InspectionStatus = "";
	private EditText TechnicianEditText;
	private EditText InspectionStatusEditText;
	private Activity activity;
	private ScrollView scrollView;
	private List<MPIItem> MPIItemList;
	/**
	 * Text sizes in dp; SIZE_GROUP_NAME is the size of the group title cards.
	 */
	private final int SIZE_GROUP_NAME = 22;
	private final int SIZE_DESCRIPTION = 16;
	private final int SIZE_DECISION = 20;
	private VehicleDetail Vehicle = new VehicleDetail();
	/**
	 * Index into MPIItemList of the item last reached with Next/Prev; starts at 0 and is not
	 * updated by manual scrolling.
	 */
	private int CurrentMPIDetail = 0;
	/**
	 * The four totals are keyed by decision code: 1 green, 2 yellow, 3 red, and any other value
	 * counts as none. Each change moves one count from the old code to the new one, so their sum
	 * stays equal to the number of loaded items.
	 */
	private int GreenTotal = 0;
	private int YellowTotal = 0;
	private int RedTotal = 0;
	private int NoneTotal = 0;
	private TextView GreenTextView;
	private TextView YellowTextView;
	private TextView RedTextView;
	private TextView NoneTextView;
	protected ImageLoader imageLoader=ImageLoader.getInstance(); 
	private DisplayImageOptions options;
	private ArrayList<String> TechnicianDescList;
	private ArrayList<Technician> TechnicianList;
	/**
	 * Scroll offset at which the vehicle panel was last toggled; the listener needs a 400 px move
	 * away from it before toggling again.
	 */
	private int LastY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpi);
		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		setTitle(getTitle());

		// getExtras must not be null, so callers have to supply the extras.
		Bundle bundle = getIntent().getExtras();
		MPIID = bundle.getString("MPIID");
		VehicleID = bundle.getString("VehicleID");
		
		ParentLayout = (LinearLayout) this.findViewById(R.id.mpi_main_layout);
		VehicleInfoRelativeLayout = (RelativeLayout) this.findViewById(R.id.VehicleInfoRelativeLayout);
		VehicleImageButton = (ImageButton) this.findViewById(R.id.VehicleImageButton);
		VehicleDetailsTextView = (TextView) this.findViewById(R.id.VehicleDetailsTextView);
		VehicleProgressBar = (ProgressBar) this.findViewById(R.id.VehiclerProgressBar);
		TechnicianEditText = (EditText) this.findViewById(R.id.TechnicianEditText);
		// One ObjectClick type serves both fields and tells them apart by view identity.
		TechnicianEditText.setOnClickListener(new ObjectClick());
		
		InspectionStatusEditText = (EditText) this.findViewById(R.id.InspectionStatusEditText);
		InspectionStatusEditText.setOnClickListener(new ObjectClick());
		
		scrollView = (ScrollView) this.findViewById(R.id.scrollView);
		   ViewTreeObserver vto = scrollView.getViewTreeObserver();

		    if (vto != null) {
		        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

		            @Override
		            public void onScrollChanged() {
		                // Collapse the vehicle info when scrolling down, expand it when scrolling up or at the top
		                if (scrollView.getScrollY() + 400 < LastY
		                    || scrollView.getScrollY() == 0) {

		                    // Scroll up
		                	if (VehicleInfoRelativeLayout.getVisibility() != View.VISIBLE)
		                		AnimationHelper.expand(VehicleInfoRelativeLayout,200);
		                	
		                	// LastY only moves when a branch fires. Example: with LastY 1000,
		                	// scrolling to 550 gives 550 + 400 = 950 < 1000, so the panel expands
		                	// and LastY becomes 550.
		                	LastY = scrollView.getScrollY();
		                }
		                else {
		                	// Example: with LastY 550, scrolling to 1000 gives 1000 - 400 = 600 >
		                	// 550, so the panel collapses; any offset between 151 and 949 changes
		                	// nothing.
		                	if (scrollView.getScrollY() - 400 > LastY) {
		                    // Scroll down
		                	if (VehicleInfoRelativeLayout.getVisibility() != View.GONE)
		                		AnimationHelper.collapse(VehicleInfoRelativeLayout,200);
		                	
		                	LastY = scrollView.getScrollY();
		                	}
		                }
		            }
		        });
		    }

		MPINextButton = (Button) this.findViewById(R.id.MPINextButton);
		MPINextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Posting to the scroll view runs the step after pending layout passes, so getTop
				// reflects the current card positions.
				scrollView.post(new Runnable() {
					public void run() {
						if (MPIItemList != null) {						
							// Advances only while a next item exists: with 5 items and index 4, 4
							// >= 5 fails and the position stays.
							if (MPIItemList.size() - 1 >= CurrentMPIDetail + 1) {
								CurrentMPIDetail = CurrentMPIDetail + 1;
								// Card IDs are set to MPIDetailID when cards are built, which is
								// what makes this lookup work; the scroll target is the card's top
								// edge within its parent.
								MPIView itemView = (MPIView) findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
								scrollView.scrollTo(0, itemView.getTop());							
							}
						}
					}
				});
			}
		});

		MPIPrevButton = (Button) this.findViewById(R.id.MPIPrevButton);
		MPIPrevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollView.post(new Runnable() {
					public void run() {
						if (MPIItemList != null) {						
							// Stops at the first item, so the index never drops below 0.
							if (CurrentMPIDetail > 0) {
								CurrentMPIDetail = CurrentMPIDetail - 1;
								MPIView itemView = (MPIView) findViewById(MPIItemList.get(CurrentMPIDetail).MPIDetailID);
								scrollView.scrollTo(0, itemView.getTop());							
							}
						}
					}
				});
			}
		});

		GreenTextView = (TextView) this.findViewById(R.id.GreenTextView);
		YellowTextView = (TextView) this.findViewById(R.id.YellowTextView);
		RedTextView = (TextView) this.findViewById(R.id.RedTextView);
		NoneTextView = (TextView) this.findViewById(R.id.NoneTextView);
	
	    // ImageLoader is a process-wide singleton, so the configuration is built only on the first
	    // visit.
	    if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			    .threadPriority(Thread.NORM_PRIORITY - 2)
			    .denyCacheImageMultipleSizesInMemory()
			    .discCacheFileNameGenerator(new Md5FileNameGenerator())
			    .tasksProcessingOrder(QueueProcessingType.FIFO)
			    .build();
			// Initialize ImageLoader with configuration
			imageLoader.init(config);	    	
	    }

		// The photo drawable stands in while loading, for an empty URI and on failure; images are
		// cached on disk only, and RGB_565 uses 2 bytes per pixel instead of the 4 used by
		// ARGB_8888.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.photo)
			.showImageForEmptyUri(R.drawable.photo)
			.showImageOnFail(R.drawable.photo)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)	    	
			.build();
		
		// The detail task uses execute (the serial executor), while the header task uses the
		// thread pool, so the header loads alongside the details instead of queuing behind them.
		FillMPI();
		FillMPIHeader();		
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		TechnicianEditText.clearFocus();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void setTitle(CharSequence title) {
	    // Wraps the whole title in a TypeFaceSpan so the action bar shows the loaded font; font
	    // must be assigned before the first call, which is why onCreate loads it first.
	    SpannableString spannabledTitle = new SpannableString(title);
	    spannabledTitle.setSpan(new TypeFaceSpan(font), 0, spannabledTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    getActionBar().setTitle(spannabledTitle);
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before any path finishes, so both dialog buttons and the direct exit
		// return MPIID.
		boolean CanExit = true;
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("MPIID",MPIID);
		setResult(RESULT_OK,returnIntent);
		
		if (!InspectionStatusEditText.getText().toString().equals("Complete")) {
			
			// Example: 8 decided and 2 undecided gives 8 / 10 * 100 = 80 > 75, so the prompt
			// appears; 6 and 2 gives exactly 75 and exits. The first check skips the ratio when no
			// items are loaded.
			double CheckedTotal = (GreenTotal + YellowTotal + RedTotal);
			if (NoneTotal + CheckedTotal > 0 && CheckedTotal / (NoneTotal + CheckedTotal) * 100 > 75) {
				CanExit = false;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Status");
				builder.setMessage("Do you want to mark this inspection as complete?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						UpdateInspectionStatus("Complete");
						dialog.dismiss();				
					}
				});
				
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();	
			}
		}
		
		
		// When the prompt is shown, finishing is left to its two buttons.
		if (CanExit)
			finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result for request code 1 carries the new image count of an item
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String ImageCount = data.getStringExtra("ImageCount");
				// The MPIDetailID extra must parse as an int, since it names the card's view ID; a
				// non-numeric value makes Integer.valueOf throw.
				int ID = Integer.valueOf(data.getStringExtra("MPIDetailID"));
				MPIView itemView = (MPIView) findViewById(ID);
				itemView.setImageCount(ImageCount);
			}
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mpi, menu);
		return true;
	}
	
	/**
	 * Adds a card with the bold group name and a blue underline to the main layout; rows appended
	 * afterwards land below it.
	 */
	public void AddTitle(String TitleText) {
		LinearLayout ParentLayout = (LinearLayout) activity.findViewById(R.id.mpi_main_layout);
		
		int padding_in_dp = 12;
		float scale = getResources().getDisplayMetrics().density;
		// dp to px with rounding: 12 dp at density 2.0 gives 24.5, truncated to 24 px.
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

		LinearLayout.LayoutParams ItemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ItemLayoutParams.setMargins(0,padding_in_px,0,padding_in_px);
		LinearLayout ItemLayout = new LinearLayout(this);
		ItemLayout.setBackgroundResource(R.drawable.bg_card);
		ItemLayout.setLayoutParams(ItemLayoutParams);
		ItemLayout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		ItemLayout.setOrientation(LinearLayout.VERTICAL);

		ParentLayout.addView(ItemLayout);
		
		TextView DescriptionText = new TextView(this);
		DescriptionText.setText(TitleText);
		DescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_GROUP_NAME);
		DescriptionText.setTypeface(null, Typeface.BOLD);
		ItemLayout.addView(DescriptionText);

		// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the LinearLayout card
		// accepts it; the height of 3 is in raw pixels, not dp.
		TableLayout.LayoutParams UnderlineLayoutParams = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,3);
		UnderlineLayoutParams.setMargins(0, 0, 0, padding_in_px);
		
		TextView UnderlineText = new TextView(this);
		UnderlineText.setBackgroundColor(Color.argb(255, 0,153,207));
		UnderlineText.setLayoutParams(UnderlineLayoutParams);
		ItemLayout.addView(UnderlineText);
	}
	
	private void FillMPI() {		
		FillMPITask task = new FillMPITask();
		// The two strings are ignored by doInBackground.
		task.execute(new String[] { "", "" });		
	}
	
	/**
	 * Each card gets its own instance; all of them update the shared activity totals.
	 */
	class DecisionChanged implements MPIView.OnDecisionChangeListener {
		
		public DecisionChanged() {		
	    }

		@Override
		public void onDecisionChanged(MPIView v, int new_decision, int old_decision) {
		    // Example: old 0, new 2 adds one to YellowTotal and removes one from NoneTotal; an
		    // unchanged decision leaves the totals alone.
		    if (new_decision != old_decision) {
		    	
		    	switch (new_decision) {
		    	case 1: 
		    		GreenTotal = GreenTotal + 1;
		    		break;
		    	case 2:
		    		YellowTotal = YellowTotal + 1;
		    		break;
		    	case 3:
		    		RedTotal = RedTotal + 1;
		    		break;		    			
		    	default:
		    		NoneTotal = NoneTotal + 1;
		    		break;
		    	}
		    	
		    	switch (old_decision) {
		    	case 1: 
		    		GreenTotal = GreenTotal - 1;
		    		break;
		    	case 2:
		    		YellowTotal = YellowTotal - 1;
		    		break;
		    	case 3:
		    		RedTotal = RedTotal - 1;
		    		break;		    			
		    	default:
		    		NoneTotal = NoneTotal - 1;
		    		break;
		    	}
		    	
		    	UpdateMPIProgressDispay();
		    	
		    	// Any real change moves the status to "In Progress", including when it was
		    	// "Complete"; the update is skipped only if the field already shows "In Progress".
		    	if (InspectionStatusEditText.getText().toString().equals("In Progress") == false) {
		    		UpdateInspectionStatus("In Progress");
					Toast.makeText(activity, "The inspection status is now set to 'In Progress'", Toast.LENGTH_LONG).show();
		    	}
		    }
		}
	}
	
	/**
	 * Each weight splits the row's spare width in proportion to its count: 6 green, 2 yellow, 0
	 * red and 2 none give green 60 percent of it, while a zero count gets only its wrapped width.
	 */
	private void UpdateMPIProgressDispay() {		
    	GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,GreenTotal));
    	YellowTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,YellowTotal));
    	RedTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,RedTotal));
    	NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,NoneTotal));			
	}

	/**
	 * One detail row of the inspection; the initial values remain only for fields the row never
	 * sets.
	 */
	public class MPIItem {
		public int MPIID = 0;
		public int MPIDetailID = 0;
		public String Description = "";
		public String GroupName = "";
		public String LastMiles = "";
		public String LastDate = "";
		public String RecommendText = "";
		public String Note = "";
		public String Category = "";
		public int Decision = 0;
		public int CalculatedDecision = 0;
		public int ImageCount = 0;
		public String MPIPointID = "-1";
		public int MonthInterval = 1;
	}
	
	/**
	 * Totals and MPIItemList are rebuilt off the UI thread; onPostExecute then builds the cards on
	 * the UI thread from that list.
	 */
	private class FillMPITask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String FreeFormRecs = "true";
			
			try {		
				GreenTotal = 0;
				YellowTotal = 0;
				RedTotal  = 0;
				NoneTotal = 0;
				
				SQLConnection sql = new SQLConnection(activity);										
				// The numeric ID, or NULL, is formatted into the query text from resources.
				ResultSet results = sql.Fill(String.format(getResources().getString(R.string.sql_select_mpi_details),mpiIdValue())); 															

				MPIItemList = new ArrayList<MPIItem>();
															
				while (results.next()) {
					MPIItem item = new MPIItem();
					
					item.MPIID = results.getInt("MPIID");
					item.MPIDetailID = results.getInt("MPIDetailID");
					item.Description = results.getString("Description");
					item.GroupName = results.getString("GroupName");
					item.LastMiles = results.getString("LastMiles");
					item.LastDate = results.getString("LastDate");
					item.RecommendText = results.getString("RecommendText");
					item.Note = results.getString("Note");					
					item.Decision = results.getInt("Decision");
					item.CalculatedDecision = results.getInt("CalculatedDecision");
					item.ImageCount = results.getInt("ImageCount");
					item.Category = results.getString("Category");	
					item.MPIPointID = results.getString("MPIPointID");
					item.MonthInterval = results.getInt("MonthInterval");
										
					MPIItemList.add(item);
					
					// Uses the same code mapping as DecisionChanged, so the starting totals agree
					// with later increments.
					switch (item.Decision) {
			    	case 1: 
			    		GreenTotal = GreenTotal + 1;
			    		break;
			    	case 2:
			    		YellowTotal = YellowTotal + 1;
			    		break;
			    	case 3:
			    		RedTotal = RedTotal + 1;
			    		break;		    			
			    	default:
			    		NoneTotal = NoneTotal + 1;
			    		break;
			    	}					
				}
			} catch (Exception ex) {
				
			}
			
			// onPostExecute does not read this value.
			return FreeFormRecs;
		}
		
		@Override
		protected void onPostExecute(String result) {
			LinearLayout ParentLayout = (LinearLayout) activity.findViewById(R.id.mpi_main_layout);			
			String HoldTitle = "";	
			
			// Runs before the null check, so the progress row is refreshed with the reset totals
			// even when loading produced no list.
			UpdateMPIProgressDispay();
			
			// A failed load leaves no list; the failure has been shown.
			if (MPIItemList == null)
				return;
			
			for (MPIItem item:MPIItemList) {
				// A title card is added whenever the group differs from the previous row, so rows
				// must arrive grouped: the order A, A, B, A gives three titles.
				if (HoldTitle.equals(item.GroupName) == false) { 			
					AddTitle(item.GroupName);	
					HoldTitle = item.GroupName;
				}
				
				// Null date and mileage become empty strings; the other text columns are passed on
				// as read.
				if (item.LastDate == null) 
					item.LastDate = "";
				
				if (item.LastMiles == null)
					item.LastMiles = "";
				
				MPIView MultiPointItem = new MPIView(activity, null);
				MultiPointItem.setDescription(item.Description); 
				MultiPointItem.setLastDate(item.LastDate);
				MultiPointItem.setLastMiles(item.LastMiles);
				MultiPointItem.setRecommendation(item.RecommendText);
				MultiPointItem.setNote(item.Note);
				MultiPointItem.setDecision(item.Decision);
				MultiPointItem.setCalculatedDecision(item.CalculatedDecision);
				MultiPointItem.setMPIDetailID(String.valueOf(item.MPIDetailID));
				MultiPointItem.setMPIID(String.valueOf(item.MPIID));
				MultiPointItem.setImageCount(String.valueOf(item.ImageCount));
				MultiPointItem.setCategory(item.Category);
				MultiPointItem.setMonthInterval(item.MonthInterval);
				// Using MPIDetailID as the view ID lets Next/Prev, onActivityResult, pass-all and
				// IsMPICompleted find the card, so detail IDs must be unique on screen.
				MultiPointItem.setId(item.MPIDetailID);
				MultiPointItem.setMPIPointID(item.MPIPointID);
					
				int padding_in_dp = 12;
				float scale = getResources().getDisplayMetrics().density;
				int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
				
				LinearLayout.LayoutParams ItemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				ItemLayoutParams.setMargins(0,0,0,padding_in_px);
				MultiPointItem.setLayoutParams(ItemLayoutParams);
				
				ParentLayout.addView(MultiPointItem);	
				// The listener is attached only after the stored decision is set, so loading
				// cannot change the totals already counted in doInBackground.
				MultiPointItem.setOnDecisionChangeListener(new DecisionChanged());				
			}
						
			// Applied again because the fonts applied in onCreate reached only the views that
			// existed then.
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(ParentLayout,font);				
		}
	}
	
	/**
	 * Preselects the current status; text that matches none of the three selects index 0,
	 * "Waiting".
	 */
	private void SetInspectionStatus() {
		String[] StatusList = {"Waiting", "In Progress", "Complete"};
		
		int SelectedItem = 0;
		for (int i=0; i < StatusList.length; i++) {
			if (StatusList[i].equals(InspectionStatusEditText.getText().toString()))
				SelectedItem = i;
		}

		AlertDialog.Builder adb=new AlertDialog.Builder(activity);
		adb.setSingleChoiceItems(StatusList, SelectedItem, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	InspectionStatusEditText.setText(StatusList[which]);
		    	UpdateInspectionStatus(StatusList[which]);
		        dialog.dismiss();
		    }
		});
		
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Status");
		adb.show();		
	}
	
	/**
	 * Only a value that parses as a long reaches SQL: " 42 " becomes "42", while text, an empty
	 * value or null becomes the literal NULL.
	 */
	private String mpiIdValue() {
		try {
			return String.valueOf(Long.parseLong(MPIID.trim()));
		} catch (Exception ex) {
			return "NULL";
		}
	}
	
	/**
	 * Writes the status with the employee ID from preferences (default "-1"), doubling single
	 * quotes for SQL literals. "Complete" also sets the end time and "In Progress" the start time;
	 * "Waiting" sets neither.
	 */
	private void UpdateInspectionStatus(String StatusText) {
		InspectionStatusEditText.setText(StatusText);
		
		SharedPreferences settings = activity.getSharedPreferences("MySettings", activity.MODE_PRIVATE);
		
		SQLConnection sql = new SQLConnection(activity);
		sql.ExecuteAsync(String.format(getString(R.string.sql_update_mpi_status), mpiIdValue(), StatusText.replace("'", "''"),settings.getString("MobileUserEmployeeID", "-1").replace("'", "''")));
		
		if (StatusText.equals("Complete")) {
			sql.ExecuteAsync(String.format(getString(R.string.sql_update_mpi_endtime), mpiIdValue()));
		} else if (StatusText.equals("In Progress")) {
			sql.ExecuteAsync(String.format(getString(R.string.sql_update_mpi_starttime), mpiIdValue()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, including IDs not listed here.
	    switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
	    case R.id.action_mpi_pass_all:
	    	PassAllPrompt();
	    	break;
	    case R.id.action_mpi_share:
	    	DisplayShareSelection();
	    	break;
	    case R.id.action_mpi_web_browser:
	    	// Share codes are strings passed to MPIXML; this menu entry uses "3".
	    	UploadMPI("3");
	    	break;
	    }
	    
	    return true;
	}	
	
	private void FillMPIHeader() {
		// Runs on the thread pool so it does not wait for the detail task.
		FillMPIHeaderTask task = new FillMPIHeaderTask();		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}
	
	/**
	 * Fills Vehicle and the header strings in the background; onPostExecute reads them on the UI
	 * thread.
	 */
	private class FillMPIHeaderTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(activity);				 				
				String selSQL = getResources().getString(R.string.sql_select_mpi_header);
				selSQL = String.format(selSQL, mpiIdValue());
				ResultSet HeaderResults = sql.Fill(selSQL);
				
				if (HeaderResults.next()) {
					Vehicle.ImageUnique = HeaderResults.getString("ImageUnique");
					Vehicle.VIN = HeaderResults.getString("Vin");
					Vehicle.License = HeaderResults.getString("License");
					Vehicle.Year = HeaderResults.getString("Year");
					Vehicle.Make = HeaderResults.getString("Make");
					Vehicle.Model = HeaderResults.getString("Model");
					Technician = HeaderResults.getString("Technician");
					ReportTitle = HeaderResults.getString("ReportTitle");
					InspectionStatus = HeaderResults.getString("InspectionStatus");
				}
			} catch (Exception ex) {
				Log.d("","");
			}
			
			// Returns the second parameter, an empty string; onPostExecute does not use it.
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {
			// The vehicle image is requested only for a non-empty image key.
			if (Vehicle.ImageUnique.equals("") == false) {				
            	imageLoader.displayImage(String.format("https://vehicle-images.example/images/%1$s.png",Vehicle.ImageUnique),VehicleImageButton,options);
			}
			
			VehicleProgressBar.setVisibility(android.view.View.GONE);
			
			// String concatenation shows a null part as the text "null".
			String VehicleDetailsText = Vehicle.Year + " " + Vehicle.Make + " " + Vehicle.Model;
			VehicleDetailsTextView.setText(VehicleDetailsText);
			TechnicianEditText.setText(Technician);
			InspectionStatusEditText.setText(InspectionStatus);
			
			// An empty report title keeps the label set in onCreate.
			if (ReportTitle.equals("") == false)
				setTitle(ReportTitle);
		}
	}
	
	/**
	 * Pairs a technician name with its employee ID; list positions match those in
	 * TechnicianDescList.
	 */
	private class Technician {
		String TechnicianID = "";
		String Technician = "";
	}
	
	private void SetTechnician() {
		SetTechnicianTask task = new SetTechnicianTask();		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}
	
	private void UploadMPI(String ShareType) {
		MPIXML mpixml = new MPIXML(activity,MPIID);
		mpixml.UploadMPI(ShareType);
	}
	
	private void DisplayShareSelection() {
		AlertDialog.Builder adb=new AlertDialog.Builder(activity);
		// List positions 0 to 4 map to codes "1", "2", "4", "5" and "0", so the array resource
		// must keep that order; any other position only dismisses.
		adb.setItems(getResources().getStringArray(R.array.inspection_share_selection), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	switch (which) {
		    	case 0:
		    		UploadMPI("1");
		    		break;
		    	case 1:
		    		UploadMPI("2");
		    		break;
		    	case 2:
		    		UploadMPI("4");
		    		break;
		    	case 3:
		    		UploadMPI("5");
		    		break;
		    	case 4:
		    		UploadMPI("0");
		    		break;
		    	}
		        dialog.dismiss();
		    }		    
		});
		
		adb.setNegativeButton("Cancel", null);
		adb.setTitle("Share");
		adb.show();		
	}
	
	private class SetTechnicianTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {										
				// Both lists are rebuilt on every tap and filled in the same loop, so a dialog
				// position indexes both.
				TechnicianList = new ArrayList<Technician>();
				TechnicianDescList = new ArrayList<String>();
				
				SQLConnection sql = new SQLConnection(getBaseContext());								
				ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_technicians));
				
				while (results.next()) {
					Technician item = new Technician();
					item.Technician = results.getString("Technician");
					item.TechnicianID = results.getString("EmployeeID");

					TechnicianList.add(item);
					TechnicianDescList.add(results.getString("Technician"));
				}
			
			} catch (Exception ex) {
				Log.d("","");
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The picker opens only when at least one technician was loaded.
			if (activity != null && TechnicianList != null && TechnicianDescList != null && TechnicianList.size() > 0) {
				AlertDialog.Builder adb=new AlertDialog.Builder(activity);
				adb.setItems(TechnicianDescList.toArray(new String[TechnicianDescList.size()]), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	String TechnicianID = TechnicianList.get(which).TechnicianID;
				    	String technicianName = TechnicianList.get(which).Technician;
				    	TechnicianEditText.setText(technicianName);
				    	
				    	SQLConnection sql = new SQLConnection(activity);
				    	// Quotes in the name and ID are doubled; a null ID is stored as an empty
				    	// string.
				    	sql.ExecuteAsync(String.format("update bot_mobile_mpi_header set technician = '%2$s', technicianid = '%3$s' where mpiid = %1$s", mpiIdValue(), technicianName.replace("'", "''"), TechnicianID == null ? "" : TechnicianID.replace("'", "''")));
				    	
				        dialog.dismiss();
				    }
				});
				
				adb.setNegativeButton("Cancel", null);
				adb.setTitle("Technician");
				adb.show();
			}
		}
	}
	
	/**
	 * Routes taps on the two header fields to their pickers.
	 */
	class ObjectClick implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			if (v == TechnicianEditText)
				SetTechnician();
			else if (v == InspectionStatusEditText)
				SetInspectionStatus();
		}
	}	
	
	/**
	 * Does nothing until the detail list has loaded.
	 */
	private void PassAllPrompt() {
		if (MPIItemList == null)
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Pass All");
		builder.setMessage("Are you sure you want to mark all inspection items as passed?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each card not already green is set to 1, then a single statement updates every
				// row of this inspection whose decision is not 1.
				for (MPIItem mpi : MPIItemList) {
					MPIView itemView = (MPIView) findViewById(mpi.MPIDetailID);
					
					if (itemView.getDecision() != 1)
						itemView.setDecision(1);						
				}
				
				SQLConnection sql = new SQLConnection(activity);
				
				sql.ExecuteAsync("UPDATE BOT_Mobile_MPI_Detail SET Decision = 1 WHERE Decision <> 1 AND  MPIID = " + mpiIdValue());
				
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

	/**
	 * True only when the list is non-empty and every card has a non-zero decision; any exception,
	 * such as a card not found, yields false.
	 */
	private boolean IsMPICompleted() {
		try {
			if (MPIItemList != null && MPIItemList.size() != 0) {
				for (MPIItem mpi : MPIItemList) {
					MPIView itemView = (MPIView) findViewById(mpi.MPIDetailID);
				
					if (itemView.getDecision() == 0)
						return false;					
				}
				
				return true;
			}			
			
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
}
