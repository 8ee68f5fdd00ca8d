/*
 * Drives the app as a user would see it: it starts the device server, builds DashboardActivity
 * through its full lifecycle, and prints the tab tags, the action bar title, the menu and settings
 * titles, and the names in the current tab's list once its rows have loaded. The only assertion is
 * that the list fills within the wait.
 */
package com.gallevo.TtCloud;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.gallevo.TtCloud.activities.DashboardActivity;
import com.gallevo.TtCloud.items.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches the launcher activity against the drive's stand-in and prints
 * what its first screen shows. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(TtCloudTestRunner.class)
public class StartScreen {

	@Test
	public void show() throws Exception {
		Drive.start();
		DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		StringBuilder tabs = new StringBuilder();
		// Tabs are visited from last to first and each tag is prepended, so with tags A to E the
		// text ends as "A | B | C | D | E" and tab 0, the drive list, is left current.
		for (int i = 4; i >= 0; i--) {
			tabHost.setCurrentTab(i);
			tabs.insert(0, (i == 0 ? "" : " | ") + tabHost.getCurrentTabTag());
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ListFragment drive = (ListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
		ListView list = drive.getListView();
		Drive.waitUntil(() -> list.getCount() > 0);
		StringBuilder out = new StringBuilder("\n=== " + activity.getString(R.string.app_name) + " ===\n");
		out.append("Action bar: ").append(activity.getSupportActionBar().getTitle()).append(" |");
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			out.append(" [").append(menu.getItem(i).getTitle()).append("]");
		}
		// The last options item is taken to be the settings submenu; were it not, getSubMenu would
		// give null and the loop below would throw.
		Menu settings = menu.getItem(menu.size() - 1).getSubMenu();
		for (int i = 0; i < settings.size(); i++) {
			out.append(i == 0 ? " > " : ", ").append(settings.getItem(i).getTitle());
		}
		out.append("\nTabs: ").append(tabs).append("\nRows of ").append(tabHost.getCurrentTabTag()).append(":\n");
		for (int i = 0; i < list.getCount(); i++) {
			out.append("  ").append(((Node) list.getItemAtPosition(i)).getName()).append('\n');
		}
		System.out.println(out);
	}
}
