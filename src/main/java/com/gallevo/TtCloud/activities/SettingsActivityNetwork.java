/*
 * Shows network settings through the WEBDAV node manager. Each resume fetches the current SSID,
 * username and password in a background task and shows them. Two buttons open dialogs whose
 * listeners send a new SSID or password back through the same manager. After an SSID is sent, a
 * second dialog offers to open the system settings. Both listeners are field initialisers, so they
 * exist before onCreate wires the buttons to them.
 */
package com.gallevo.TtCloud.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.InputDialog;
import com.gallevo.TtCloud.dialogs.PasswordSettingDialog;
import com.gallevo.TtCloud.dialogs.SsidSettingDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivityNetwork extends BaseSherlockFragmentActivity {
    /**
     * Holds this activity so the anonymous listeners and dialogs can pass it as their Context.
     */
    private SettingsActivityNetwork context;
    private ToggleButton toggleBtnHideSSID;
    private Button buttonChangeSsid;
    private Button buttonChangePasswd;
    private TextView viewSsid;
    private TextView viewUsername;
    private TextView viewPassword;
    private int HideSSIDStatus = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        App.v("Content Activity Configuration Changed.");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_network);
        context = this;
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.menu_network);

        buttonChangeSsid = (Button) findViewById(R.id.button_change_ssid_network);
        buttonChangePasswd = (Button) findViewById(R.id.button_change_password_network);
        viewSsid = (TextView) findViewById(R.id.ssid_network);
        viewUsername = (TextView) findViewById(R.id.username_network);
        viewPassword = (TextView) findViewById(R.id.password_network);

        // Each click builds a new dialog, so no typed input carries over from an earlier opening.
        buttonChangeSsid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SsidSettingDialog ssidSettingDialog = new SsidSettingDialog(
                        context);
                ssidSettingDialog
                        .setInputDialogListener(dialogSsidSettingListener);
                ssidSettingDialog.show();

            }
        });
        buttonChangePasswd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PasswordSettingDialog passwordSettingDialog = new PasswordSettingDialog(
                        context);
                passwordSettingDialog
                        .setInputDialogListener(dialogPasswordSettingListener);
                passwordSettingDialog.show();
            }
        });
    }

    /**
     * Empty text is ignored with no message. Any other text goes to ssidSetting unchanged, and
     * then a dialog asks the user to reconnect.
     */
    InputDialog.InputDialogListener dialogSsidSettingListener = new InputDialog.InputDialogListener() {

        @Override
        public void onOkClick(DialogInterface dialog, String inputText) {
            if (!inputText.equals("")) {
                WebdavNodeManager manager = (WebdavNodeManager) NodeManagerFactory
                        .create(App.WEBDAV);
                manager.ssidSetting(inputText);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
                alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
                // OK opens the wireless settings screen when CompatibilityUtil.isKindleFire
                // returns true and the Wi-Fi settings screen otherwise. FLAG_ACTIVITY_NEW_TASK
                // starts that screen as its own task.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, App.instance().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if(CompatibilityUtil.isKindleFire()) {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        }

        @Override
        public void onCancelClick(DialogInterface dialog, String inputText) {
        }
    };

    InputDialog.InputDialogListener dialogPasswordSettingListener = new InputDialog.InputDialogListener() {

        @Override
        public void onOkClick(DialogInterface dialog, String inputText) {
            if (!inputText.equals("")) {
                // The pattern must match the whole text, so only letters and digits pass: "abc123"
                // is sent, while "abc-123" is dropped with no message. The star would allow an
                // empty string, but that case is already excluded above.
                Pattern p = Pattern.compile("[a-zA-Z0-9]*");
                Matcher m = p.matcher(inputText);
                if (m.matches()) {
                    WebdavNodeManager manager = (WebdavNodeManager) NodeManagerFactory
                            .create(App.WEBDAV);
                    manager.passwordSetting(inputText);
                }
            }
        }

        @Override
        public void onCancelClick(DialogInterface dialog, String inputText) {
        }
    };

    @Override
    protected void onResume() {
        // Runs on every resume, so the shown values are fetched again each time the screen returns
        // to the foreground.
        AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
        asyncReceive.execute();

        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible on the UI thread.
         */
        private NetInfo netInfo;

        @Override
        protected Void doInBackground(Node... arg0) {
            WebdavNodeManager manager = (WebdavNodeManager) NodeManagerFactory
                    .create(App.WEBDAV);
            netInfo = manager.getNetInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so setting views is allowed here. All
            // three values come from the single NetInfo fetched above.
            viewSsid.setText(netInfo.getSsid());
            viewUsername.setText(netInfo.getUsername());
            viewPassword.setText(netInfo.getPasswd());
            super.onPostExecute(result);
        }
    }

}
