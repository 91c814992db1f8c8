/*
 * Shows and edits one customer's details and phone list for a repair order, loading them from SQL
 * in background tasks and writing them back. The customer and repair order IDs come from the host
 * activity's intent extras in onCreateView. onResume then starts FillCustomerTask and
 * FillPhoneTask, whose onPostExecute methods fill the fields and list on the UI thread.
 * FillCustomerTask sets ThreadComplete, which gates the database write that UpdateCustomerInfo
 * runs from onStop. Tapping a phone opens a dialog whose OK runs InsertUpdatePhones, which may set
 * the default contact and then reloads the list. Leaving the zip field looks up city and state.
 */
package com.norvatro.shopmanagementtasco;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomerFragment extends Fragment {

	/**
	 * Shared between the UI thread and the background tasks: FillCustomerTask writes its fields
	 * off the UI thread, and its onPostExecute copies them into the edit texts. CustID, set in
	 * onCreateView, keys the customer, phone and update queries.
	 */
	CustomerItem customer = new CustomerItem();

	EditText CustomerCompanyEditText, CustomerFirstNameEditText,
			CustomerLastNameEditText, CustomerAddressEditText,
			CustomerCityEditText, CustomerStateEditText, CustomerZipEditText;

	TextView TitleTextView, VehicleTextView, CustomerTextView;

	ListView ContactListView;

	/**
	 * Set when the loaded last name is the placeholder "NEW CUSTOMER". While it is set,
	 * InsertUpdatePhones makes the next phone saved the default contact, then clears it so later
	 * saves skip that step.
	 */
	boolean firstnum;

	String new_CustomerId;

	/**
	 * False until FillCustomerTask has finished without an exception. While it is false,
	 * UpdateCustomerInfo skips the database update, so fields that were never loaded are not
	 * written over stored values.
	 */
	boolean ThreadComplete = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_customer, container,
				false);

		// Set Font for fragment
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/roboto-light.ttf");
		Utilities.applyFonts(rootView, font);

		// Retrieve arguments passed in
		Bundle bundle = this.getActivity().getIntent().getExtras();
		// The launching intent must carry extras, since a missing bundle throws here. CustID and
		// RepairOrderID are read once and reused by the later queries.
		customer.CustID = bundle.getString("CustID");
		RepairOrderID = bundle.getString("RepairOrderID");

		// Find the customer detail views
		CustomerCompanyEditText = (EditText) rootView
				.findViewById(R.id.CustomerCompanyEditText);

		CustomerFirstNameEditText = (EditText) rootView
				.findViewById(R.id.CustomerFirstNameEditText);
		CustomerLastNameEditText = (EditText) rootView
				.findViewById(R.id.CustomerLastNameEditText);
		CustomerAddressEditText = (EditText) rootView
				.findViewById(R.id.CustomerAddressEditText);
		CustomerCityEditText = (EditText) rootView
				.findViewById(R.id.CustomerCityEditText);
		CustomerStateEditText = (EditText) rootView
				.findViewById(R.id.CustomerStateEditText);
		CustomerZipEditText = (EditText) rootView
				.findViewById(R.id.CustomerZipEditText);
		ContactListView = (ListView) rootView.findViewById(R.id.ContactListView);

		CustomerZipEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// When the user types in a Zip Code, lookup the City and State
						if (!hasFocus) {
							// Fires on losing focus rather than on each keystroke, so one lookup
							// runs per edit. Single quotes are doubled before the zip is formatted
							// into the query text.
							new GetZipTask()
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { CustomerZipEditText
													.getText().toString().replace("'", "''") });
						}
					}
				});

		CustomerLastNameEditText
				.setOnFocusChangeListener(new OnFocusChangeListener() {
											  public void onFocusChange(View v, boolean hasFocus) {
												  if (hasFocus) {
													  // Clears the placeholder last name when the field
													  // gains focus, so the user starts from an empty
													  // field. Any other name is left as is.
													  if (CustomerLastNameEditText.getText().toString().equals("NEW CUSTOMER")){
														  CustomerLastNameEditText.setText("");
													  }
												  }
											  }
										  }
				);


		return rootView;
	}

	@Override
	public void onResume() {
		// Fill Customer and Phone List
		CustomerTextView = (TextView) getActivity().findViewById(R.id.CustomerTextView);
		// Reloads on every resume, not just once. Both tasks run in parallel on the pool executor,
		// so their order of finishing is not fixed.
		FillCustomerAll();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves after super.onStop(), so leaving the screen writes the fields back once a load has
		// completed.
		UpdateCustomerInfo();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); // Create menu
		// Because the instance is retained, customer, firstnum, ThreadComplete and RepairOrderID
		// survive rotation while onCreateView rebuilds the views.
		setRetainInstance(true); // Do not destroy fragment when rotating screen
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.customer, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_customer_map_address:
				// When the map icon is clicked, open Google Maps
				// with the customer address as the query
				String FullAddress = CustomerAddressEditText.getText() + " " + CustomerCityEditText.getText() + " "
						+ CustomerStateEditText.getText() + " " + CustomerZipEditText.getText();
				// Uri.encode keeps the characters listed in its second argument, so spaces stay as
				// they are and other reserved characters are escaped. For example, "12 Oak St"
				// stays "12 Oak St" in the geo query.
				String uri = "geo:0,0?q=" + Uri.encode(FullAddress, " ");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(uri));
				mapIntent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				startActivity(mapIntent);

				new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_ADDRESS_MAP);
				break;
			case R.id.menu_customer_text_message:
				// When the text icon is clicked, open the text message activity
				Bundle bundle = new Bundle();
				// Put the Customer ID in the bundle so the text message activity knows who it is messaging
				bundle.putString("CustID", customer.CustID);
				Intent intent = new Intent(getActivity(),
						TextMessageActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
		}
		// Both handled items fall through to the superclass call, so its return value, not true,
		// is what this method returns for them.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the seven fields, doubling single quotes so "O'Brien" becomes "O''Brien". That escaped
	 * text also goes into the activity's labels as "Last, First" and "Last, First - vehicle".
	 * Then, only if ThreadComplete is set, it formats sql_update_customer_details with CustID, the
	 * fields and RepairOrderID and runs it asynchronously.
	 */
	private void UpdateCustomerInfo() {
		// Retrieve values from customer details view
		String Address = CustomerAddressEditText.getText().toString()
				.replace("'", "''");
		String City = CustomerCityEditText.getText().toString()
				.replace("'", "''");
		String State = CustomerStateEditText.getText().toString()
				.replace("'", "''");
		String Zip = CustomerZipEditText.getText().toString()
				.replace("'", "''");
		String FirstName = CustomerFirstNameEditText.getText().toString()
				.replace("'", "''");
		String LastName = CustomerLastNameEditText.getText().toString()
				.replace("'", "''");
		String Company = CustomerCompanyEditText.getText().toString()
				.replace("'", "''");
		// Any exception while finding or setting these activity views is ignored, so the save
		// below still runs.
		try {
			CustomerTextView = (TextView) getActivity().findViewById(R.id.CustomerTextView);
			TitleTextView = (TextView) getActivity().findViewById(R.id.TitleTextView);
			VehicleTextView = (TextView) getActivity().findViewById(R.id.VehicleTextView);
			TitleTextView.setText(LastName + ", " + FirstName + " - " + VehicleTextView.getText().toString());
			CustomerTextView.setText(LastName + ", " + FirstName);
		}
		catch (Exception ex){

		}

		if (ThreadComplete) {
			String insSQL = getResources().getString(
					R.string.sql_update_customer_details);
			// The argument order must match the placeholders in the sql_update_customer_details
			// resource.
			insSQL = String.format(insSQL, customer.CustID, Company, Address,
					City, State, Zip, FirstName, LastName, RepairOrderID);
			SQLConnection sql = new SQLConnection(getActivity());
			sql.ExecuteAsync(insSQL);
		}
	}

	private void FillCustomerAll() {
		FillCustomer();
		FillPhones();
	}

	private void FillPhones() {
		FillPhoneTask fill = new FillPhoneTask();
		// params[1] ("") becomes the task's result; params[0] is not read.
		fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}

	/**
	 * Runs the same load through execute(), the default serial executor, rather than the thread
	 * pool that FillPhones uses.
	 */
	private void FillPhonesDelayed() {
		FillPhoneTask fill = new FillPhoneTask();
		fill.execute(new String[] { "", "" });
	}

	private void FillCustomer() {
		FillCustomerTask fill = new FillCustomerTask();
		fill.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}

	/**
	 * Holds the loaded details. The defaults are empty strings, but FillCustomerTask may overwrite
	 * them with null when a column is null.
	 */
	public class CustomerItem {
		String CustID = "";
		String Company = "";
		String FirstName = "";
		String LastName = "";
		String Address = "";
		String City = "";
		String State = "";
		String ZipCode = "";
	}

	/**
	 * Runs sql_insert_or_update_phone with CustID, PhoneID, Description, number and extension, in
	 * that order. It keeps the PhoneId of the last row the query returns.
	 */
	private class InsertUpdatePhones extends AsyncTask<String, Void, String> {

		String Dcontact;

		@Override
		protected String doInBackground(String... params) {
			SQLConnection sql = new SQLConnection(getActivity());
			String insSQL = getActivity().getResources().getString(
					R.string.sql_insert_or_update_phone);
			insSQL = String.format(insSQL, params[0], params[1], params[2],
					params[3], params[4]);
			// A failing query is ignored and leaves Dcontact null, so no default contact is set,
			// but onPostExecute still reloads the list.
			try {
				ResultSet results = sql.Fill(insSQL);
				while (results.next()) {
					Dcontact = results.getString("PhoneId");
				}
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// The default-contact update runs asynchronously, and the reload below does not wait
			// for it.
			if (firstnum && Dcontact != null) {
				SQLConnection sql = new SQLConnection(getActivity());
				String updateSQL = getActivity()
						.getResources()
						.getString(R.string.sql_update_default_contact);
				updateSQL = String.format(updateSQL, customer.CustID, Dcontact,
						RepairOrderID);
				sql.ExecuteAsync(updateSQL);

				firstnum = false;
			}

			// This reload runs in addition to the FillPhonesDelayed started when OK was pressed;
			// it comes after the save has finished.
			FillPhones();
			super.onPostExecute(s);
		}

	}

	/**
	 * Loads the customer's phones off the UI thread into a temporary list. On the UI thread it
	 * binds them to ContactListView with a click handler that edits one phone in a dialog.
	 */
	private class FillPhoneTask extends AsyncTask<String, Void, String> {

		List<PhoneItem> PhoneItemList;
		List<PhoneItem> PhoneItemListTemp;

		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(
						R.string.sql_select_customer_phones);
				selSQL = String.format(selSQL, customer.CustID);
				ResultSet results = sql.Fill(selSQL);
				// The temporary list is created only after the query returns. If Fill throws, the
				// list stays null and onPostExecute leaves the current list untouched; if reading
				// a row throws, the rows read so far are shown.
				PhoneItemListTemp = new ArrayList<PhoneItem>();
				while (results.next()) {
					PhoneItem item = new PhoneItem();
					item.PhoneID = results.getString("PhoneID");
					item.PhoneNum = results.getString("PhoneNum");
					item.PhoneExt = results.getString("Ext");
					item.Description = results.getString("Description");
					PhoneItemListTemp.add(item);
				}
			} catch (Exception ex) {

			}
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {
			if (PhoneItemListTemp != null) {
				PhoneItemList = PhoneItemListTemp;
				// getActivity() returns null once the fragment is detached, and then nothing is
				// bound.
				if (getActivity() != null) {
					PhoneItemAdapter adapter = new PhoneItemAdapter(
							getActivity(), R.layout.listview_item_phone,
							PhoneItemList.toArray(new PhoneItem[PhoneItemList
									.size()]));
					ContactListView = (ListView) getActivity().findViewById(R.id.ContactListView);
					if (ContactListView != null) {
						ContactListView.setAdapter(adapter);
						ContactListView.setItemsCanFocus(false);
						ContactListView.setClickable(true);
						ContactListView.setLongClickable(true);
						ContactListView
								.setOnItemClickListener(new OnItemClickListener() {
									public void onItemClick(
											AdapterView<?> parent, View view,
											final int pos, long id) {

										AlertDialog.Builder adb = new AlertDialog.Builder(
												getActivity());

										View v = View.inflate(getActivity(),
												R.layout.dialog_phone, null);
										adb.setView(v);

										// pos indexes PhoneItemList as it was when this listener
										// was set, and the adapter was built from that same array,
										// so the two line up.
										adb.setTitle(PhoneItemList.get(pos).Description);

										final EditText PhonenumberEditText = (EditText) v
												.findViewById(R.id.PhoneNumberEditText);

										final EditText PhoneExtEditText = (EditText) v
												.findViewById(R.id.PhoneExtEditText);

										PhonenumberEditText
												.setText(PhoneItemList.get(pos).PhoneNum);
										PhoneExtEditText
												.setText(PhoneItemList.get(pos).PhoneExt);

										adb.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Dashes are stripped and single quotes doubled, so
														// "555-123-4567" is saved as "5551234567".
														// Parentheses and spaces are kept.
														String phonenum = PhonenumberEditText
																.getText()
																.toString()
																.replace("-", "")
																.replace("'", "''");

														new InsertUpdatePhones()
																.executeOnExecutor(
																		AsyncTask.THREAD_POOL_EXECUTOR,
                                                                        customer.CustID,
                                                                        PhoneItemList
                                                                                .get(pos).PhoneID,
                                                                        PhoneItemList
                                                                                .get(pos).Description
                                                                                .replace("'", "''"),
                                                                        phonenum,
                                                                        PhoneExtEditText
                                                                                .getText()
                                                                                .toString()
                                                                                .replace("'", "''"));

														// Starts a reload at once, independently of the
														// save. InsertUpdatePhones starts another reload
														// when it finishes.
														FillPhonesDelayed();
													}
												});

										adb.setNegativeButton("Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});

										AlertDialog alert = adb.create();
										alert.show();

									}
								});
					}
				}
			}
		}
	}

	/**
	 * Loads the customer's details into customer off the UI thread and copies them into the edit
	 * texts. The result is params[1] on success and null on an exception, and onPostExecute turns
	 * it into ThreadComplete.
	 */
	private class FillCustomerTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection sql = new SQLConnection(getActivity());
				String selSQL = getResources().getString(
						R.string.sql_select_customer_details);
				selSQL = String.format(selSQL, customer.CustID);
				ResultSet results = sql.Fill(selSQL);
				// If several rows come back, the last one wins; if none do, the fields keep their
				// previous values.
				while (results.next()) {
					customer.Company = results.getString("Company");
					customer.FirstName = results.getString("FirstName");
					customer.LastName = results.getString("LastName");
					customer.Address = results.getString("Address");
					customer.City = results.getString("City");
					customer.State = results.getString("State");
					customer.ZipCode = results.getString("ZipCode");
				}
			} catch (Exception ex) {
				Log.d("", "");
				return null;
			}
			return params[1];
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs even when the load failed, writing whatever customer holds, which starts as
			// empty strings.
			CustomerFirstNameEditText.setText(customer.FirstName);
			CustomerLastNameEditText.setText(customer.LastName);
			CustomerAddressEditText.setText(customer.Address);
			CustomerCityEditText.setText(customer.City);
			CustomerStateEditText.setText(customer.State);
			CustomerZipEditText.setText(customer.ZipCode);
			CustomerCompanyEditText.setText(customer.Company);

			ThreadComplete = result != null;

			// Checked after setText so the loaded value decides. Nothing here sets firstnum back
			// to false; only InsertUpdatePhones does.
			if (CustomerLastNameEditText.getText().toString().equals("NEW CUSTOMER")){
					firstnum = true;
			}
		}
	}

	/**
	 * Looks up the city and state for the entered zip in the Zipcode table. The caller has already
	 * doubled single quotes in the zip.
	 */
	private class GetZipTask extends AsyncTask<String, Void, String> {
		String City = "";
		String State = "";

		@Override
		protected String doInBackground(String... params) {
			SQLConnection sql = new SQLConnection(getActivity());
			String selSQL = "Select City, State FROM Zipcode WHERE Zipcode = '%1$s'";
			String Zip = params[0];
			selSQL = String.format(selSQL, Zip);
			try {
				ResultSet results = sql.Fill(selSQL);
				while (results.next()) {
					City = results.getString("City");
					State = results.getString("State");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			// An empty City means no row matched or the query failed, so the city and state are
			// left as typed. When several rows match, the last one is used.
			if (!(City.equals(""))) {
				CustomerCityEditText.setText(City);
				CustomerStateEditText.setText(State);
			}
			super.onPostExecute(s);
		}

	}

	/**
	 * Strips every non-digit and rewrites the field only when exactly ten digits remain. For
	 * example, "555.123.4567" becomes "(555) 123-4567". It runs on both gaining and losing focus.
	 */
	class PhoneNumberFormater implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText CurrentEditText = (EditText) v;
			String HoldText = CurrentEditText.getText().toString()
					.replaceAll("[^0-9]", "");
			if (HoldText.length() == 10) {
				CurrentEditText.setText("(" + HoldText.substring(0, 3) + ") "
						+ HoldText.substring(3, 6) + "-"
						+ HoldText.substring(6, 10));
			}
		}
	}

	/**
	 * Read from the intent extras in onCreateView and passed into the update and default-contact
	 * queries.
	 */
	String RepairOrderID;
}
