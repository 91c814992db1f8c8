/*
 * A compound view for one MPI detail shows its description, last date and miles, a note, a
 * recommendation, a green/yellow/red decision and an image count. Each decision tap and each
 * confirmed text edit is written straight to the detail row keyed by MPIDetailID through
 * SQLConnection.ExecuteAsync. The setters that fill the view from stored data do not write back.
 * Tapping a text field loads canned texts for the point in the background and offers them in a
 * multi-choice list, then opens an edit dialog seeded with the joined choice; a long press skips
 * the list. The image button opens MPIImageActivity for result through the hosting activity.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;

public class MPIView extends LinearLayout {
	
	private LinearLayout ParentLinearLayout;
	
	private TextView DescriptionTextView;
	
	private TextView LastDateTextView;
	private TextView LastMilesTextView;
	
	private EditText RecommendationEditText;
	private EditText NoteEditText;
	
	private RadioGroup DecisionRadioGroup;
	private RadioButton GreenRadioButton;
	private RadioButton YellowRadioButton;
	private RadioButton RedRadioButton;
	
	private TextView MPIImageCountTextView;
	private ImageButton MPIImageButton;
	
	private String LastDate = "";
	private String LastMiles = "";
	
	private String MPIID = "0";
	private String MPIDetailID = "0";
	private String Category = "";
	
	private int MonthInterval = 1;
	private String MPIPointID = "-1";
	
	private OnDecisionChangeListener listener;
	
	private boolean IsFreeFormRec = false;
	
	/**
	 * Stored decision: 0 is none, 1 green, 2 yellow and 3 red. setDecision keeps this field and
	 * the radio buttons in step.
	 */
	private int Decision = 0;
	
	/**
	 * Must be an Activity, because the image button casts it to start MPIImageActivity for result.
	 */
	private Context ParentContext;
	
	public MPIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this view, so the findViewById calls below find its children.
		inflater.inflate(R.layout.layout_mpi, this);
		
		ParentContext = context;
		
		ParentLinearLayout = (LinearLayout)findViewById(R.id.ParentLinearLayout);
		
		DescriptionTextView = (TextView)findViewById(R.id.TitleTextView);
		
		LastDateTextView = (TextView)findViewById(R.id.LastDateTextView);
		LastMilesTextView = (TextView)findViewById(R.id.LastMilesTextView);
		
		NoteEditText = (EditText)findViewById(R.id.NoteEditText);
		RecommendationEditText = (EditText)findViewById(R.id.RecommendationEditText);
		
		DecisionRadioGroup = (RadioGroup)findViewById(R.id.DecisionRadioGroup);
		GreenRadioButton = (RadioButton)findViewById(R.id.GreenRadioButton);
		YellowRadioButton = (RadioButton)findViewById(R.id.YellowRadioButton);
		RedRadioButton = (RadioButton)findViewById(R.id.RedRadioButton);
		
		GreenRadioButton.setOnClickListener(new RadioButtonClick());
		YellowRadioButton.setOnClickListener(new RadioButtonClick());
		RedRadioButton.setOnClickListener(new RadioButtonClick());
		
		MPIImageButton = (ImageButton)findViewById(R.id.MPIImageButton);
		MPIImageCountTextView = (TextView)findViewById(R.id.MPIImageCountTextView);
		
		// A plain click opens the image list, and a long press opens it with the camera started at
		// once.
		MPIImageButton.setOnLongClickListener(new WidgetLongClick());
		MPIImageButton.setOnClickListener(new ButtonClick());
		
		RecommendationEditText.setOnClickListener(new EditTextClick());
		RecommendationEditText.setOnLongClickListener(new WidgetLongClick());
		
		NoteEditText.setOnClickListener(new EditTextClick());
		NoteEditText.setOnLongClickListener(new WidgetLongClick());
		
	}
	
	public void setOnDecisionChangeListener (OnDecisionChangeListener l)
	{
	        listener = l;
	}
	
	class RadioButtonClick implements OnClickListener {
		public void onClick(View v) {
			
			if (v == GreenRadioButton) {
				// setDecision toggles, so tapping the colour that is already chosen clears the
				// decision.
				setDecision(1);
			}
			else if (v == YellowRadioButton) {
				setDecision(2);
			}
			else if (v == RedRadioButton) {
				setDecision(3);
			}
			
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			SQLConnection sql = new SQLConnection(getContext());
			// Writes the field after setDecision has applied the toggle, so a cleared choice
			// stores 0.
			sql.ExecuteAsync("UPDATE BOT_Mobile_MPI_Detail SET Decision = " + String.valueOf(Decision) + " WHERE MPIDetailID = " + MPIDetailID);
			
		}
	}
	
	class EditTextClick implements OnClickListener {
		public void onClick(View v) {
			
			if (v == RecommendationEditText) {
				SetCannedItem(CANNED_ITEM_RECOMMENDATION);
			}
			else if (v == NoteEditText) {
				SetCannedItem(CANNED_ITEM_NOTE);
			}
		}
	}
	
	class ButtonClick implements OnClickListener {
		public void onClick(View v) {
			
			Bundle b = new Bundle();
			b.putString("MPIDetailID", MPIDetailID);
			b.putString("Title", getDescription());
			
			b.putBoolean("ImageCaptureOnCreate", false);
			
			// Request code 1 reaches the hosting activity, which gets ImageCount and MPIDetailID
			// back from MPIImageActivity when the user goes back.
			Intent intent = new Intent(getContext(), MPIImageActivity.class);
			intent.putExtras(b);
			((Activity)ParentContext).startActivityForResult(intent, 1);
		}
	}
	
	class WidgetLongClick implements OnLongClickListener {
		public boolean onLongClick(View v) {
			if (v == MPIImageButton) {
				
				Bundle b = new Bundle();
				b.putString("MPIDetailID", MPIDetailID);
				b.putString("Title", getDescription());
				b.putBoolean("ImageCaptureOnCreate", true);
				
				Intent intent = new Intent(getContext(), MPIImageActivity.class);
				intent.putExtras(b);
				((Activity)ParentContext).startActivityForResult(intent, 1);
			}
			else if (v == RecommendationEditText) {
				ShowCannedItemDialog(RecommendationEditText.getText().toString(), CANNED_ITEM_RECOMMENDATION);
			}
			else if (v == NoteEditText) {
				ShowCannedItemDialog(NoteEditText.getText().toString(), CANNED_ITEM_NOTE);
			}
			
			// Returning true consumes each long press, so the click listener does not also fire.
			return true;
		}
	}
	
	/**
	 * Only the two editable fields are handled; any other view writes nothing.
	 */
	private void UpdateFromEditText(View v) {
		
		if (v == NoteEditText) {
			SQLConnection sql = new SQLConnection(getContext());
			// Single quotes are doubled so the text fits inside the SQL string literal.
			sql.ExecuteAsync("UPDATE  BOT_Mobile_MPI_Detail SET Note = '" + NoteEditText.getText().toString().replace("'", "''")
					+ "' WHERE MPIDetailID = " + MPIDetailID);
		}
		else if (v == RecommendationEditText) {
			SQLConnection sql = new SQLConnection(getContext());
			sql.ExecuteAsync("UPDATE  BOT_Mobile_MPI_Detail SET RecommendText = '" + RecommendationEditText.getText().toString().replace("'", "''")
					+ "' WHERE MPIDetailID = " + MPIDetailID);
		}
	}
	
	public void setMPIID(String id) {
		MPIID = id;
	}
	
	public String getMPIID() {
		return MPIID;
	}
	
	public void setMPIDetailID(String id) {
		MPIDetailID = id;
	}
	
	public void setCategory(String CategoryText) {
		Category = CategoryText;
	}
	
	public void setMonthInterval(int interval) {
		MonthInterval = interval;
	}
	
	public void setMPIPointID(String id) {
		MPIPointID = id;
	}
	
	public String getMPIDetailID() {
		return MPIDetailID;
	}
	
	public void setDescription(String text) {
		DescriptionTextView.setText(text);
	}
	
	public String getDescription() {
		return DescriptionTextView.getText().toString();
	}
	
	public void setImageCount(String ImageCount) {
		// The count is shown as given, so "?" from MPIImageActivity appears as "? Image(s)".
		MPIImageCountTextView.setText(ImageCount + " Image(s)");
	}
	
	public void setLastDate(String text) {
		LastDate = text;
		// An empty value hides the line rather than showing an empty label.
		if (!LastDate.equals(""))
			LastDateTextView.setText("Last Date: " + LastDate);
		else
			LastDateTextView.setVisibility(View.GONE);
	}
	
	public String getLastDate() {
		return LastDate;
	}
	
	public void setLastMiles(String text) {
		LastMiles = text;
		if (!LastMiles.equals(""))
			LastMilesTextView.setText("Last Miles: " + LastMiles);
		else
			LastMilesTextView.setVisibility(View.GONE);
	}
	
	public String getLastMiles() {
		return LastMiles;
	}
	
	public void setNote(String text) {
		NoteEditText.setText(text);
	}
	
	public String getNote() {
		return NoteEditText.getText().toString();
	}
	
	public void setRecommendation(String text) {
		RecommendationEditText.setText(text);
	}
	
	public String getRecommendation() {
		return RecommendationEditText.getText().toString();
	}
	
	/**
	 * Reads the radio buttons rather than the Decision field, and returns 0 when none is checked.
	 */
	public int getDecision() {
		int Decision = 0;
		if (GreenRadioButton.isChecked()) {
			Decision = 1;
		}
		else if (YellowRadioButton.isChecked()) {
			Decision = 2;
		}
		else if (RedRadioButton.isChecked()) {
			Decision = 3;
		}
		
		return Decision;
	}
	
	public void setDecision(int newDecision) {
		
		// The listener hears of the change before the field is updated, so oldDecision is still
		// the stored value. For example, tapping yellow while yellow is set reports new 0 and old
		// 2.
		if (listener != null) {
			
			int new_decision = newDecision;
			
			if (Decision == newDecision) {
				new_decision = 0;
			}
			
	        listener.onDecisionChanged(this, new_decision, Decision);
		}
		
		if (Decision == newDecision) {
			Decision = 0;
		}
		else {
			Decision = newDecision;
		}
		
		if (Decision == 1) {
			GreenRadioButton.setChecked(true);
			ParentLinearLayout.setBackgroundColor(getResources().getColor(R.color.faded_green));
		}
		else if (Decision == 2) {
			YellowRadioButton.setChecked(true);
			ParentLinearLayout.setBackgroundColor(getResources().getColor(R.color.faded_yellow));
		}
		else if (Decision == 3) {
			RedRadioButton.setChecked(true);
			ParentLinearLayout.setBackgroundColor(getResources().getColor(R.color.faded_red));
		}
		else {
			DecisionRadioGroup.clearCheck();
			ParentLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Colours only the last-date and miles text to show a decision computed elsewhere, and any
	 * value outside 1 to 3 gives black. The radio buttons and the stored decision are left
	 * untouched.
	 */
	public void setCalculatedDecision(int newDecision) {
		int color = Color.BLACK;
		
		if (newDecision == 1) {
			color = getResources().getColor(R.color.faded_green);
		}
		else if (newDecision == 2) {
			color = Color.YELLOW;
		}
		else if (newDecision == 3) {
			color = getResources().getColor(R.color.faded_red);
		}
		
		LastDateTextView.setTextColor(color);
		LastMilesTextView.setTextColor(color);
	}
	
	private void SetCannedItem (String CannedItemType) {
		SetCannedItemTask t = new SetCannedItemTask();
		// Passes the field type on as params[0]. doInBackground returns it so that onPostExecute
		// knows which field to edit.
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {CannedItemType});
	}
	
	private ArrayList<MPICannedItem> CannedItemList;
	private ArrayList<String> CannedItemTitleList;
	
	/**
	 * These codes also go into the canned-item query as its first argument.
	 */
	private static final String CANNED_ITEM_RECOMMENDATION = "0";
	private static final String CANNED_ITEM_NOTE = "1";
	
	private class MPICannedItem {
		String Title = "";
		String Description = "";
	}
	
	private class SetCannedItemTask extends AsyncTask<String, Void, String> {
		    
			protected String doInBackground(String... params) {
		    	try {
		    		
		    		// The lists are recreated on each load, and if the query fails they stay empty
		    		// or partly filled.
		    		CannedItemList = new ArrayList<MPICannedItem>();
		    		CannedItemTitleList = new ArrayList<String> ();
		    		
	    			SQLConnection sql = new SQLConnection(ParentContext);
		    		ResultSet results;
		        	results = sql.Fill(String.format(ParentContext.getResources().getString(R.string.sql_select_mpi_canned_items), params[0], MPIPointID));
			    
			    	// "<None>" always takes index 0 with an empty description, so picking it alone
			    	// leads to an empty edit dialog.
			    	MPICannedItem noneItem = new MPICannedItem();
			    	noneItem.Title = "<None>";
			    	CannedItemList.add(noneItem);
			    	CannedItemTitleList.add(noneItem.Title);
			    	
			    	while (results.next()) {
			    	
			    		MPICannedItem item = new MPICannedItem();
			    		
			    		item.Title = results.getString("Title");
			    		item.Description = results.getString("Description");
			    		
			    		CannedItemList.add(item);
			    		
			    		CannedItemTitleList.add(item.Title);
			    		
		    		}
		    	}
		    	catch (Exception ex) {
		    		Log.d("", "");
		    	}		   
			    
		        return params[0];
		    }
		
		    protected void onPostExecute(final String result) {
		    	if (getContext() != null && CannedItemList != null) {
		    		// More than one entry means at least one canned text was found besides
		    		// "<None>". Otherwise, including when the query failed and the list is empty,
		    		// the edit dialog opens directly with the field's current text.
		    		if (CannedItemList.size() > 1) {
		    			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
		    			
		    			// Indexes match CannedItemList, including "<None>" at 0, and the dialog
		    			// starts with nothing checked.
		    			final boolean[] multiSelect = new boolean[CannedItemList.size()];
		    			
		    			adb.setMultiChoiceItems(CannedItemTitleList.toArray(new String[CannedItemTitleList.size()]), null, new 
		    			     DialogInterface.OnMultiChoiceClickListener() {
		    			       public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		    			         
		    			         multiSelect[which] = isChecked;
		    			         
		    			       }
		    			      });
		    			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {

		    			       public void onClick(DialogInterface d, int n) {
		    			         boolean anySelected = false;
		    			         for (boolean selected : multiSelect) {
		    			        	 anySelected = anySelected || selected;
		    			         }
		    			      
		    			         if (anySelected) {
		    			         
		    			            String notes = "";
		    			               for (int i = 0; i < multiSelect.length; i++) {
		    			                 if (multiSelect[i] == true) {
		    			                	 // Each chosen description is followed by a blank-line
		    			                	 // separator. For example, choosing "A" and "B" builds
		    			                	 // "A\r\n\r\nB\r\n\r\n", which the trimming below
		    			                	 // turns into "A\r\n\r\nB".
		    			                	 notes += CannedItemList.get(i).Description + "\r\n" + "\r\n";
		    			                 }
		    			               }
		    			               
		    			               if (notes.length() > 0) {
		    			            	   // Remove the last separator (4 characters)
		    			            	   notes = notes.substring(0, notes.length() - 4);
		    			            	   
		    			            	   // 1000 character limit
		    			            	   if (notes.length() > 1000) {
		    			            		   // Truncation keeps the first 1000 characters and
		    			            		   // tells the user with a toast.
		    			            		   notes = notes.substring(0, 1000);
		    			            		   Toast.makeText(getContext(), "Some of the note has been cut off because it has exceeded the max length of 1000 characters...", Toast.LENGTH_LONG).show();
		    			            	   }
		    			               }
		    			               
		    			               // The joined text replaces the field's current text in the
		    			               // edit dialog rather than being added to it.
		    			               ShowCannedItemDialog(notes, result);
		    			         }
		    			         else {
		    			        	 // With nothing checked, OK falls back to editing the current
		    			        	 // text.
		    			        	 if (result.equals(CANNED_ITEM_NOTE)) {
		    			        		 ShowCannedItemDialog(NoteEditText.getText().toString(), CANNED_ITEM_NOTE);
		    			        	 }
		    			        	 else if (result.equals(CANNED_ITEM_RECOMMENDATION)) {
		    			        		 ShowCannedItemDialog(RecommendationEditText.getText().toString(), CANNED_ITEM_RECOMMENDATION);
		    			        	 }
		    			         }
		    			         
		    			         d.dismiss();
		    			       }
		    			 });

		    			adb.setNegativeButton("Cancel", null);
		    			adb.setTitle("Select Canned Notes");
		    			adb.show();
		    		}
		    		else {
		    			if (result.equals(CANNED_ITEM_NOTE)) {
		    				ShowCannedItemDialog(NoteEditText.getText().toString(), CANNED_ITEM_NOTE);
		    			}
		    			else if (result.equals(CANNED_ITEM_RECOMMENDATION)) {
		    				ShowCannedItemDialog(RecommendationEditText.getText().toString(), CANNED_ITEM_RECOMMENDATION);
		    			}
		    			
		    		}
		    	}
		    }
	}
	
	/**
	 * Opens a text dialog for the note or the recommendation. On OK the text is put in the
	 * matching field, the keyboard is hidden and the row is updated; Cancel leaves both the field
	 * and the database unchanged.
	 */
	private void ShowCannedItemDialog(String CurrentNoteText, final String CannedItemType) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		
		if (CannedItemType.equals(CANNED_ITEM_RECOMMENDATION)) {
			alert.setTitle("Recommendation");
		}
		else if (CannedItemType.equals(CANNED_ITEM_NOTE)) {
			alert.setTitle("Technician Note");
		}

		// Set an EditText view to get user input 
		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(CurrentNoteText);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String value = input.getText().toString();
			
			EditText editText = null;
			
			if (CannedItemType.equals(CANNED_ITEM_RECOMMENDATION)) {
				editText = RecommendationEditText;
			}
			else if (CannedItemType.equals(CANNED_ITEM_NOTE)) {
				editText = NoteEditText;
			}
			
			editText.setText(value);
			
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Save to database
			UpdateFromEditText(editText);
			
			dialog.dismiss();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
		
		ViewGroup parent = (ViewGroup) input.getParent();
		// The input's parent is looked up after show(), once the dialog has placed the view, and
		// is padded 20 pixels on each side.
		parent.setPadding(20, 0, 20, 0);
	}

	public interface OnDecisionChangeListener
	{
	        /**
	         * newDecision is 0 when the current choice is tapped again, and oldDecision is the
	         * value before the change.
	         */
	        public abstract void onDecisionChanged(MPIView mpiview, int newDecision, int oldDecision);
	}
	
}
