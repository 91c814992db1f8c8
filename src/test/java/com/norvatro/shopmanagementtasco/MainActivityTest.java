package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsWorkInProgressAndTheDrawer() {
        Shop.order();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getCount());
        assertEquals("Work In Progress", activity.getTitle().toString());
        ListView wip = activity.findViewById(R.id.WIPList);
        Shop.waitFor("the open order", () -> wip.getAdapter() != null && wip.getAdapter().getCount() == 1);
        TextView customer = wip.getAdapter().getView(0, null, wip).findViewById(R.id.CustomerTextView);
        assertEquals("Miller, Jordan", customer.getText().toString());
    }
}
