/*
 * Shows one work order as five swipeable pages, kept in step with action bar tabs: customer,
 * vehicle, order, history and inspection. onCreate reads the order's IDs and labels from the
 * launching intent, sets up the pager, then adds the tabs. The customer or vehicle tab is left out
 * when its ID is 0 or empty. Because tabs can be missing while the pager always holds five pages,
 * the mapping between tabs and pages in both directions goes by tab text rather than index. The
 * adapter passes the stored IDs to each page's fragment as arguments.
 */
package com.norvatro.shopmanagementtasco;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

public class WorkOrderActivity extends FragmentActivity  implements ActionBar.TabListener {

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    /**
     * Copied from the intent extras in onCreate and read later by the adapter whenever it builds a
     * fragment.
     */
    String RepairOrderID;
    String CustID ;
    String VehicleID ;
    String WorkOrderNumber ;
    String LockedByComputer = "";
    Activity activity;

    private Typeface font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workorder);

        activity = this;

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        // The intent must carry all of these extras. Customer and Vehicle are uppercased, and
        // CustID and VehicleID are compared below, all without null checks.
        Bundle bundle = getIntent().getExtras();
        RepairOrderID = bundle.getString("RepairOrderID");
        CustID = bundle.getString("CustID");
        VehicleID = bundle.getString("VehicleID");
        WorkOrderNumber = bundle.getString("WorkOrder");


        setTitle(bundle.getString("Type") + "# " + bundle.getString("WorkOrder"));

        final TextView TitleTextView =  (TextView) findViewById(R.id.TitleTextView);
        TitleTextView.setText(bundle.getString("Customer").toUpperCase() + "    " + bundle.getString("Vehicle").toUpperCase());
        // Marked selected, which a TextView set to marquee needs before it will scroll.
        TitleTextView.setSelected(true);

        final TextView CustomerTextView =  (TextView) findViewById(R.id.CustomerTextView);
        final TextView VehicleTextView =  (TextView) findViewById(R.id.VehicleTextView);
        CustomerTextView.setText(bundle.getString("Customer").toUpperCase());
        VehicleTextView.setText(bundle.getString("Vehicle").toUpperCase());



        // Set up the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each section
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Tabs may be missing, so select the tab of this page by its label, not by index
                String page = new String[] {"CUSTOMER", "VEHICLE", "ORDER", "HISTORY", "INSPECTION"}[position];
                for (int i = 0; i < actionBar.getTabCount(); i++)
                    if (actionBar.getTabAt(i).getText().toString().startsWith(page))
                        actionBar.setSelectedNavigationItem(i);
            }
        });

        // Set up the action bar to show tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // For each of the sections in the app, add a tab to the action bar.
        final ActionBar.Tab tabCustomer = actionBar.newTab().setText("CUSTOMER").setTabListener(this);
        final ActionBar.Tab tabVehicle  = actionBar.newTab().setText("VEHICLE").setTabListener(this);
        final ActionBar.Tab tabOrder = actionBar.newTab().setText("ORDER").setTabListener(this);
        final ActionBar.Tab tabHistory  = actionBar.newTab().setText("HISTORY").setTabListener(this);
        final ActionBar.Tab tabInspection  = actionBar.newTab().setText("INSPECTION").setTabListener(this);



        // With CustID 0, only four tabs exist and ORDER sits at tab index 1, yet it shows pager
        // page 2; this is why positions come from labels.
        if (!CustID.equals("0") && !CustID.equals(""))
        {
            actionBar.addTab(tabCustomer, false);
        }

        if (!VehicleID.equals("0")  && !VehicleID.equals("") )
        {
            actionBar.addTab(tabVehicle, false);
        }

        // Adding ORDER as selected fires onTabSelected, which moves the pager to page 2.
        actionBar.addTab(tabOrder, true);

        actionBar.addTab(tabHistory, false);

        actionBar.addTab(tabInspection, false);


        // The customer check runs second, so the customer tab wins when both the customer and the
        // vehicle are new.
        if (bundle.getString("Vehicle").toUpperCase().equals("NEW VEHICLE") ){
            actionBar.selectTab(tabVehicle);
        }

        if (bundle.getString("Customer").toUpperCase().equals("NEW CUSTOMER") ) {
            actionBar.selectTab(tabCustomer);
        }


    }




    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Maps the tab text to a pager position. Text that matches none of the labels falls back
        // to position 0, the customer page.
        int SelectedVal = 0;
        if (tab.getText().equals("CUSTOMER"))
        {
            SelectedVal = 0;
        }
        else if (tab.getText().equals("VEHICLE") || tab.getText().equals("VEHICLE*"))
        {
            SelectedVal = 1;
        }
        else if (tab.getText().equals("ORDER") )
        {
            SelectedVal = 2;
        }
        else if (tab.getText().equals("HISTORY"))
        {
            SelectedVal = 3;
        }
        else if (tab.getText().equals("INSPECTION"))
        {
            SelectedVal = 4;
        }
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(SelectedVal);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when a page's fragment does not exist yet. Each
         * case bundles just the IDs that its page needs. A position outside 0 to 4 gets a plain
         * Fragment with no arguments.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new Fragment();
            Bundle b = new Bundle();
            switch (position) {
                case 0:
                    fragment = new CustomerFragment();
                    b.putString("CustID",CustID);
                    b.putString("RepairOrderID",RepairOrderID);
                    fragment.setArguments(b);
                    break;
                case 1:
                    fragment = new VehicleFragment();
                    b.putString("VehicleID",VehicleID);
                    fragment.setArguments(b);
                    break;
                case 2:
                    fragment = new OrderFragment();
                    b.putString("RepairOrderID", RepairOrderID);
                    b.putString("VehicleID",VehicleID);
                    fragment.setArguments(b);
                    break;
                case 3:
                    fragment = new HistoryFragment();
                    b.putString("VehicleID", VehicleID);
                    fragment.setArguments(b);
                    break;
                case 4:
                    fragment = new InspectionFragment();
                    b.putString("RepairOrderID", RepairOrderID);
                    b.putString("WorkOrderNumber", WorkOrderNumber);
                    b.putString("CustID", CustID);
                    b.putString("VehicleID",VehicleID);
                    fragment.setArguments(b);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Stays at five whichever tabs exist, so pages without a tab can still be reached by
            // swiping.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1);
                case 1:
                    return getString(R.string.title_section2);
                case 2:
                    return getString(R.string.title_section3);
                case 3:
                    return getString(R.string.title_section4);
                case 4:
                    return "Inspection" ;
            }
            return null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the activity resumes, not only on first launch.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

    }






    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back button; the super call still runs afterward, and its result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A dummy fragment representing a section of the app, but that simply
     * displays dummy text.
     */
    public static class DummySectionFragment extends Fragment {

        public DummySectionFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the container attaches the view itself.
            View rootView = inflater.inflate(R.layout.fragment_work_order_dummy, container, false);
            return rootView;
        }
    }





}
