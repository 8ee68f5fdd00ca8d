/*
 * Checks the dashboard's first screen without starting any device server: five tab tags in order,
 * and an options menu of three items whose first is New folder and whose third holds the six
 * settings entries.
 */
package com.gallevo.TtCloud.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.gallevo.TtCloud.TtCloudTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(TtCloudTestRunner.class)
public class DashboardActivityTest {

	@Test
	public void startsWithFiveTabsAndTheActionBarItems() {
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		String[] tabs = { "Wi-Fi Huber", "Photos", "Music", "Videos", "My Folder" };
		// Selecting from last to first makes each tab current once and leaves tab 0 current at the
		// end.
		for (int i = tabs.length - 1; i >= 0; i--) {
			tabHost.setCurrentTab(i);
			assertEquals(tabs[i], tabHost.getCurrentTabTag());
		}

		// Calling onCreateOptionsMenu into a fresh MenuBuilder counts only the items the activity
		// adds.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("New folder", menu.getItem(0).getTitle().toString());
		Menu settings = menu.getItem(2).getSubMenu();
		String[] items = { "About", "Status", "System", "Network", "Wi-Fi bridge", "Security" };
		assertEquals(items.length, settings.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], settings.getItem(i).getTitle().toString());
		}
	}
}
