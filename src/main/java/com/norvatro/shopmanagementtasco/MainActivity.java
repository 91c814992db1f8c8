/*
 * Hosts the app's main screens behind a navigation drawer. SelectItem maps drawer positions to
 * actions. Position 0 asks for the mobile user, positions 1, 2 and 4 swap WIPFragment,
 * ScheduleFragment or SettingsFragment into content_frame, and position 3 starts
 * TextMessageActivity; each choice then closes the drawer. On a fresh start the WIP screen is
 * shown, an update check runs on every creation, and the up button toggles the drawer.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainActivity extends Activity {
    private DrawerLayout DrawerLayout;
    private ListView DrawerListView;
    private DrawerItemAdapter DrawerAdapter;
    private UpdateCheck Update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerListView = (ListView) findViewById(R.id.left_drawer);
        // The labels come from the drawer_items array, so its order must match the cases in
        // SelectItem.
        DrawerAdapter = new DrawerItemAdapter(this, R.layout.listview_item_drawer, getResources().getStringArray(R.array.drawer_items));
        DrawerListView.setAdapter(DrawerAdapter);
        DrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectItem(position);
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment already shown, so only a
        // fresh start selects the WIP screen.
        if (savedInstanceState == null) {
            SelectItem(1);
        }

        Update = new UpdateCheck(this);
        Update.PerformCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the mobile user may have changed
        DrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button opens the drawer when it is closed and closes it when it is open.
            if (DrawerLayout.isDrawerOpen(DrawerListView)) {
                DrawerLayout.closeDrawer(DrawerListView);
            } else {
                DrawerLayout.openDrawer(DrawerListView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A position outside 0 to 4 matches no case and only closes the drawer.
     */
    private void SelectItem(int position) {
        switch (position) {
            case 0:
                new MobileUser(this).PromptForUser(false);
                break;
            case 1:
                ShowFragment(new WIPFragment());
                break;
            case 2:
                ShowFragment(new ScheduleFragment());
                break;
            case 3:
                Intent intent = new Intent(this, TextMessageActivity.class);
                // An empty bundle is attached so that getExtras() on the started intent returns a
                // bundle rather than null.
                intent.putExtras(new Bundle());
                startActivity(intent);
                break;
            case 4:
                ShowFragment(new SettingsFragment());
                break;
        }
        DrawerLayout.closeDrawer(DrawerListView);
    }

    private void ShowFragment(Fragment fragment) {
        // replace removes whatever fragment is in content_frame, so only one main screen shows at
        // a time.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
