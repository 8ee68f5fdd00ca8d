/*
 * Keeps a list of Wi-Fi access point items refreshed while the fragment is in the foreground.
 * onResume or updateList starts a background load from ApClientModeManager. When that load
 * finishes, the list gets a fresh adapter and a timer is rearmed to start the next load. onPause
 * stops both the timer and any running load, so loading happens only between resume and pause. At
 * most one load is tracked at a time, because each start cancels the previous task first.
 */
package com.gallevo.TtCloud.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;
import com.gallevo.TtCloud.activities.ApClientModeActivity;
import com.gallevo.TtCloud.adapters.WifiApItemAdapter;
import com.gallevo.TtCloud.items.WifiApItem;
import com.gallevo.TtCloud.managers.ApClientModeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ApClientModeFragment extends SherlockListFragment
{
	private ArrayList<WifiApItem> items = new ArrayList<WifiApItem>();
	private WifiApItemAdapter wifiApItemAdapter;
	private ApClientModeActivity activity;
	
	private AsyncUpdateList asyncUpdateList;
	
	private Timer updateApItemTimer;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		activity = (ApClientModeActivity) getActivity();
		
		getView().setBackgroundColor(Color.WHITE);
		getListView().setItemsCanFocus(true);
		
		wifiApItemAdapter = new WifiApItemAdapter(items);
	}
	
	@Override
	public void onPause()
	{
		// The timer is null until the first load finishes, so this check covers a pause that comes
		// before any load has completed.
		if (updateApItemTimer != null)
		{
			updateApItemTimer.cancel();
			updateApItemTimer.purge();
		}
		cancelUpdateList();
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		startUpdateList();
		
		super.onResume();
	}
	
	public void updateList()
	{
		startUpdateList();
	}
	
	private void cancelUpdateList()
	{
		if (asyncUpdateList != null)
		{
			// A cancelled AsyncTask does not run onPostExecute, so a stopped load neither replaces
			// the adapter nor rearms the timer.
			asyncUpdateList.cancel(true);
			asyncUpdateList = null;
		}
	}
	
	private void startUpdateList()
	{
		cancelUpdateList();
		
		asyncUpdateList = new AsyncUpdateList();
		asyncUpdateList.execute();
	}
	
	/**
	 * Every finished load calls this again, which drops the old timer each time. The next load
	 * therefore normally starts delay ms (5000 here) after the last one ended, and the 10-second
	 * repeat fires only while no load has finished since the timer was set.
	 */
	private void timerUpdateList(int delay)
	{
		if (updateApItemTimer != null)
		{		
			updateApItemTimer.cancel();
			updateApItemTimer.purge();
		}
		
		updateApItemTimer = new Timer();
		// The timer runs on its own thread, so each load is handed to the UI thread, where
		// asyncUpdateList is kept and onPause cancels it; a load is not started once paused.
		updateApItemTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (isResumed())
							startUpdateList();
					}
				});
			}
		}, new Date(System.currentTimeMillis() + delay), 10000);		// update every 10 sec.
	}
	
	private class AsyncUpdateList extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// The field is replaced rather than filled, and it is read back in onPostExecute on
			// the UI thread.
			items = ApClientModeManager.instance().getWifiApItems(activity);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			wifiApItemAdapter = new WifiApItemAdapter(items);
			setListAdapter(wifiApItemAdapter);
			
			timerUpdateList(5000);
			
			super.onPostExecute(result);
		}
	}
}
