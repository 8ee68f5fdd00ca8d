/*
 * Shows the firmware update screen, choosing the large layout when App.isTP81200QC() is true and
 * the normal one otherwise, and fetches the action bar after setting content. Configuration
 * changes are only logged before default handling runs.
 */
package com.gallevo.TtCloud.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.fragments.AudioPlayerFragment;

public class FirmwareUpdateActivity extends BaseSherlockFragmentActivity {
    private AudioPlayerFragment frag;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        App.v("Content Activity Configuration Changed.");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.isTP81200QC()) {
            setContentView(R.layout.activity_firmware_update_large);
        } else {
            setContentView(R.layout.activity_firmware_update);
        }

        getSupportActionBar();
    }
}
