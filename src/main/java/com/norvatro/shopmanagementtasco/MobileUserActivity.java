/*
 * Lets the user choose which employee is using the device, and photograph that employee. onCreate
 * wires the buttons and starts FillUsersTask, which loads UserList and the parallel UserDescList
 * with a <None> entry at index 0. A spinner position is therefore also an index into UserList. OK
 * saves the chosen id, name and image id to the MySettings preferences; Cancel leaves them
 * unchanged. TakePictureButton launches a camera intent through CaptureImage with request code
 * 115, and the generated image id is shown once it arrives.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.ResultSet;
import java.util.ArrayList;

public class MobileUserActivity extends Activity {
    private Spinner EmployeeSpinner;
    private Button CancelButton;
    private Button OKButton;
    private Button TakePictureButton;
    private TextView MessageTextView;
    private TextView TitleTextView;
    private ImageView EmployeeImageView;
    private Activity activity;
    /**
     * Index in UserList of the saved employee, set by FillUsersTask. It stays 0 (<None>) when
     * there is no match; if the saved id is the third employee, the list size is then 4, so the
     * index is 3.
     */
    private int DefaultSpinnerSelection = 0;
    /**
     * Kept as a field so onActivityResult saves through the same CaptureImage that built the
     * picture intent.
     */
    private CaptureImage ImageCapture;

    /**
     * Same index in both lists means the same employee; index 0 is the none entry and has no
     * ImageUnique.
     */
    private ArrayList<User> UserList;
    private ArrayList<String> UserDescList;

    private DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mobile_user);
        // Makes the dialog-style window span the full width and wrap its content's height.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        activity = this;

        EmployeeSpinner = (Spinner)findViewById(R.id.EmployeeSpinner);
        CancelButton = (Button)findViewById(R.id.CancelButton);
        OKButton = (Button)findViewById(R.id.OKButton);
        TakePictureButton = (Button)findViewById(R.id.TakePictureButton);
        EmployeeImageView = (ImageView)findViewById(R.id.EmployeeImageView);

        CancelButton.setOnClickListener(new ButtonClick());
        OKButton.setOnClickListener(new ButtonClick());
        TakePictureButton.setOnClickListener(new ButtonClick());

        FillUsersTask task = new FillUsersTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the employee picture capture
            case 115:
                if (resultCode == RESULT_OK) {
                    // GuidGenerated receives the new image id, records it on the selected employee
                    // and displays it.
                    ImageCapture.Save();
                    ImageCapture.setOnGuidGeneratedListener(new GuidGenerated());
                }
                break;
        }
    }

    private void loadEmployeeImage(String imageUnique) {
        // Cleared first so the previous employee's photo is not shown while the new one loads.
        EmployeeImageView.setImageResource(android.R.color.transparent);
        EmployeeImageView.setVisibility(View.VISIBLE);
        imageLoader.displayImage(String.format("https://images.example/images/%1$s.png", imageUnique), EmployeeImageView, options);
    }

    class ButtonClick implements View.OnClickListener
    {
        public void onClick(View v) {
            if (v == OKButton) {
                int SelectedPosition = EmployeeSpinner.getSelectedItemPosition();
                SharedPreferences settings = activity.getSharedPreferences("MySettings", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();

                // Position 0 clears all three keys, so MobileUser.PromptForUser with
                // OnlyIfBlankUser true will prompt again. A negative position, when no adapter was
                // set, writes nothing.
                if (SelectedPosition == 0) {
                    prefEditor.putString("MobileUserEmployeeID", "");
                    prefEditor.putString("MobileUserEmployeeName", "");
                    prefEditor.putString("MobileUserEmployeeImage", "");
                }else if (SelectedPosition > 0) {
                    prefEditor.putString("MobileUserEmployeeID", UserList.get(SelectedPosition).EmployeeID);
                    prefEditor.putString("MobileUserEmployeeName", UserList.get(SelectedPosition).Name);
                    prefEditor.putString("MobileUserEmployeeImage", UserList.get(SelectedPosition).ImageUnique);
                }
                // commit writes synchronously, so the values are stored before the activity
                // closes.
                prefEditor.commit();

                onBackPressed();
            }else if(v == CancelButton){
                onBackPressed();
            }else if(v == TakePictureButton) {
                // Uses the selected employee's id; the button is visible only for positions above
                // 0.
                String CurrentEmployeeID = UserList.get(EmployeeSpinner.getSelectedItemPosition()).EmployeeID;
                ImageCapture = new CaptureImage(activity, CurrentEmployeeID, 14);
                startActivityForResult(ImageCapture.CreatePictureIntent(), 115);
            }
        }
    }

    class GuidGenerated implements CaptureImage.OnGuidGeneratedListener {
        @Override
        public void onGuidGenerated(String ImageUnique) {
            // Updates the in-memory list so reselecting shows the new photo and OK saves the new
            // id.
            UserList.get(EmployeeSpinner.getSelectedItemPosition()).ImageUnique = ImageUnique;
            loadEmployeeImage(ImageUnique);
        }
    }

    class SpinnerItemSelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // Position 0 (<None>) hides both the camera button and the photo; an employee with an
            // empty image id shows no photo.
            if (position > 0) {
                TakePictureButton.setVisibility(View.VISIBLE);
                if (UserList.get(position).ImageUnique.equals("")) {
                    EmployeeImageView.setVisibility(View.GONE);
                } else {
                    loadEmployeeImage(UserList.get(position).ImageUnique);
                }
            } else {
                TakePictureButton.setVisibility(View.GONE);
                EmployeeImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parentView) {
        }
    }

    /**
     * Plain holder for one spinner entry.
     */
    public class User {
        String EmployeeID;
        String Name;
        String ImageUnique;
    }

    private class FillUsersTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // The lists are built on the background thread and read in onPostExecute, where
                // AsyncTask makes those writes visible on the UI thread.
                UserList = new ArrayList<>();
                UserDescList = new ArrayList<>();

                SQLConnection sql = new SQLConnection(getBaseContext());
                ResultSet results = sql.Fill(getResources().getString(R.string.sql_select_employees));

                // The saved employee id is read so the spinner can open on that employee.
                String SelectedEmployeeID = activity.getSharedPreferences("MySettings", MODE_PRIVATE).getString("MobileUserEmployeeID", "");
                User noUser = new User();
                noUser.EmployeeID = "";
                noUser.Name = "";

                UserList.add(noUser);
                UserDescList.add("<None>");

                while (results.next()) {
                    User item = new User();
                    item.EmployeeID = results.getString("EmployeeID");
                    item.Name = results.getString("FullName");
                    item.ImageUnique = results.getString("ImageUnique");
                    UserList.add(item);
                    // The spinner text is "FullName <EmployeeType>".
                    UserDescList.add(results.getString("FullName") + " <" + results.getString("EmployeeType") + ">");

                    // If several rows match the saved id, the last match wins.
                    if(item.EmployeeID.equals(SelectedEmployeeID)){
                        DefaultSpinnerSelection = UserList.size() - 1;
                    }
                }
            } catch (Exception e) {
                // a failed load shows no list, so OK keeps the stored employee
                UserList = null;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter, initial selection and listener are set only after a successful load.
            if (activity != null && UserList != null && UserDescList != null && UserList.size()>0){
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item, UserDescList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                EmployeeSpinner.setAdapter(adapter);
                EmployeeSpinner.setSelection(DefaultSpinnerSelection);
                EmployeeSpinner.setOnItemSelectedListener(new SpinnerItemSelected());
            }
        }
    }
}
