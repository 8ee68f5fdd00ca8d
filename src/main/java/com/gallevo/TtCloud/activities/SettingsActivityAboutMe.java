/*
 * Shows an about screen whose title comes from a string resource and whose version field is filled
 * in onCreate from the installed package's version name. Each onResume also starts a background
 * task whose two steps do no work.
 */
package com.gallevo.TtCloud.activities;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.items.Node;

public class SettingsActivityAboutMe extends BaseSherlockFragmentActivity {
    private TextView TViewVersion;
    private SettingsActivityAboutMe context;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        App.v("Content Activity Configuration Changed.");
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_aboutme);
        context = this;
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.menu_about_me);
        TViewVersion = (TextView) findViewById(R.id.app_version);
        // The package info is looked up twice, once for versionName and once for versionCode. The
        // code goes only to standard output, while the view gets the name followed by a fixed
        // suffix.
        try {
            String version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            int code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            System.out.println("name = " + version + " || code = " + code);
            // Reached only if both lookups succeed. On NameNotFoundException the catch does
            // nothing, so the view keeps its layout text.
            TViewVersion.setText(version + "(Goole Play)");

        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    protected void onResume() {
        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once.
        AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
        asyncReceive.execute();

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {

        @Override
        protected Void doInBackground(Node... arg0) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
        }
    }

}
