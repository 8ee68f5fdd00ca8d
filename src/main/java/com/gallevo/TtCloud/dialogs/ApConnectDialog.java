/*
 * Builds an alert dialog for one Wi-Fi access point. The constructor inflates the layout and keeps
 * each row and value view, then setView shows only the rows the WifiApItem has data for and picks
 * the buttons. A connected item gets its address rows and a Forget button, while an unconnected
 * one gets key fields for its security type and a Connect button. Forget and Connect run in
 * AsyncTasks that call ApClientModeManager and report success through ApConnectDialogListener.
 */
package com.gallevo.TtCloud.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.items.WifiApItem;
import com.gallevo.TtCloud.managers.ApClientModeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;

import org.w3c.dom.Node;

public class ApConnectDialog {
    private AlertDialog alert;
    private ApConnectDialogListener apConnectDialogListener;
    private Context context;
    private WifiApItem wifiApItem;

    /**
     * Rows keep the visibility the layout gives them unless setView changes it, and setView only
     * ever makes rows VISIBLE.
     */
    private View layoutStatus;

    private View layoutChannel;
    private TextView valueChannel;

    private View layoutSecurity;
    private TextView valueSecurity;

    private View layoutSignalStrength;
    private TextView valueSignalStrength;

    private View layoutIpAddress;
    private TextView valueIpAddress;

    private View layoutGatewayIp;
    private TextView valueGatewayIp;

    private View layoutPassword;
    private EditText inputPassword;

    private View layoutKeyIndex;
    private Spinner spinnerKeyIndex;

    private View layoutHexKey;
    private EditText inputHexKey;

    private View layoutShowPassword;
    private CheckBox checkShowPassword;

    public ApConnectDialog(Context context, WifiApItem wifiApItem) {
        this.context = context;
        this.wifiApItem = wifiApItem;
        // A listener whose four methods do nothing, so show, dismissal and both tasks can call it
        // before setListener replaces it.
        this.apConnectDialogListener = new ApConnectDialogListener() {
            @Override
            public void onOpenDialog() {

            }

            @Override
            public void onDismissDialog() {

            }

            @Override
            public void onConnectAP() {

            }

            @Override
            public void onForgetAP() {

            }
        };

        alert = new AlertDialog.Builder(this.context).create();

        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.dialog_ap_connect, null);
        layoutStatus = root.findViewById(R.id.ap_status_layout);

        layoutChannel = root.findViewById(R.id.ap_channel_layout);
        valueChannel = (TextView) root.findViewById(R.id.ap_channel_value);

        layoutSecurity = root.findViewById(R.id.ap_security_layout);
        valueSecurity = (TextView) root.findViewById(R.id.ap_security_value);

        layoutSignalStrength = root.findViewById(R.id.ap_signal_strength_layout);
        valueSignalStrength = (TextView) root.findViewById(R.id.ap_signal_strength_value);

        layoutIpAddress = root.findViewById(R.id.ap_ip_address_layout);
        valueIpAddress = (TextView) root.findViewById(R.id.ap_ip_address_value);

        layoutGatewayIp = root.findViewById(R.id.ap_gateway_ip_layout);
        valueGatewayIp = (TextView) root.findViewById(R.id.ap_gateway_ip_value);

        layoutPassword = root.findViewById(R.id.ap_password_layout);
        inputPassword = (EditText) root.findViewById(R.id.ap_password);

        layoutKeyIndex = root.findViewById(R.id.ap_key_index_layout);
        spinnerKeyIndex = (Spinner) root.findViewById(R.id.ap_key_index);

        layoutHexKey = root.findViewById(R.id.ap_wep_hex_key_layout);
        inputHexKey = (EditText) root.findViewById(R.id.ap_wep_hex_key);

        layoutShowPassword = root.findViewById(R.id.ap_show_password_layout);
        checkShowPassword = (CheckBox) root.findViewById(R.id.ap_show_password);

        // Zero spacing on all four sides puts the layout flush with the dialog's edges.
        alert.setView(root, 0, 0, 0, 0);

        // setView fills the views found above, so it must come after all the findViewById calls.
        setView();
    }

    public void dismiss() {
        alert.dismiss();
    }

    public void setListener(ApConnectDialogListener listener) {
        apConnectDialogListener = listener;
    }

    /**
     * The listener is told of the opening only after the dialog is shown.
     */
    public void show() {
        alert.show();
        apConnectDialogListener.onOpenDialog();
    }

    private void setView() {
        // An item with no name gets no title, no buttons and no dismiss listener, because all of
        // those are set further down.
        if (wifiApItem.getName() == null) {
            return;
        }

        if (wifiApItem.isConnected()) {
            alert.setTitle(wifiApItem.getName());
            layoutStatus.setVisibility(View.VISIBLE);
        } else {
            alert.setTitle(context.getString(R.string.dialog_ap_connect_title, wifiApItem.getName()));
        }

        if (wifiApItem.getChannel() > 0) {
            layoutChannel.setVisibility(View.VISIBLE);
            valueChannel.setText(String.valueOf(wifiApItem.getChannel()));
        }

        if (wifiApItem.getSecurity() != null) {
            layoutSecurity.setVisibility(View.VISIBLE);
            valueSecurity.setText(wifiApItem.getSecurity());
        }

        // Maps the signal to five bands: below 21 poor, 21 to 40 fair, 41 to 60 normal, 61 to 80
        // good, 81 to 100 excellent. For example, 55 shows normal, negative values count as poor,
        // and 101 or more leaves the row hidden.
        if (wifiApItem.getSignal() < 21) {
            layoutSignalStrength.setVisibility(View.VISIBLE);
            valueSignalStrength.setText(context.getString(R.string.dialog_ap_signal_strength_poor));
        } else if (wifiApItem.getSignal() < 41) {
            layoutSignalStrength.setVisibility(View.VISIBLE);
            valueSignalStrength.setText(context.getString(R.string.dialog_ap_signal_strength_fair));
        } else if (wifiApItem.getSignal() < 61) {
            layoutSignalStrength.setVisibility(View.VISIBLE);
            valueSignalStrength.setText(context.getString(R.string.dialog_ap_signal_strength_normal));
        } else if (wifiApItem.getSignal() < 81) {
            layoutSignalStrength.setVisibility(View.VISIBLE);
            valueSignalStrength.setText(context.getString(R.string.dialog_ap_signal_strength_good));
        } else if (wifiApItem.getSignal() < 101) {
            layoutSignalStrength.setVisibility(View.VISIBLE);
            valueSignalStrength.setText(context.getString(R.string.dialog_ap_signal_strength_excellent));
        }

        if (wifiApItem.isConnected()) {
            try {
                // Only one address node is read: "IPAddress" fills the IP row, "IPAddr" fills the
                // gateway row, and "IPGateWay" shows nothing. Any exception, such as a node
                // without a first child, is logged and leaves both rows hidden.
                Node addrData = ApClientModeManager.instance().getAddress();
                String nodeName = addrData.getNodeName();
                String value = addrData.getFirstChild().getNodeValue();

                if ("IPAddress".equals(nodeName)) {
                    layoutIpAddress.setVisibility(View.VISIBLE);
                    valueIpAddress.setText(value);

                } else if ("IPGateWay".equals(nodeName)) {

                } else if ("IPAddr".equals(nodeName)) {
                    layoutGatewayIp.setVisibility(View.VISIBLE);
                    valueGatewayIp.setText(value);
                }
            } catch (Exception e) {
                App.printStackTrace("Get Ap Info Fail.", e);
            }
        }

        // Without a security value no key field is shown.
        if (!wifiApItem.isConnected() && wifiApItem.getSecurity() != null) {

            // Security is upper-cased before comparing, so "wep" and "WEP" both show the key-index
            // spinner and the hex key field.
            if (wifiApItem.getSecurity().toUpperCase().equals("WEP")) {
                // The spinner lists keyIndex, the numbers 1 to 9.
                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(context,
                        android.R.layout.simple_spinner_item, keyIndex);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerKeyIndex.setAdapter(adapter);
                spinnerKeyIndex.setPrompt(context.getString(R.string.dialog_ap_key_index_title));

                layoutKeyIndex.setVisibility(View.VISIBLE);
                layoutHexKey.setVisibility(View.VISIBLE);
                layoutShowPassword.setVisibility(View.VISIBLE);
            } else if (wifiApItem.getSecurity().toUpperCase().equals("WPAPSK/TKIP")
                    || wifiApItem.getSecurity().toUpperCase().equals("WPAPSK/AES")
                    || wifiApItem.getSecurity().toUpperCase().equals("WPA2PSK/AES")
                    || wifiApItem.getSecurity().toUpperCase().equals("WPA1PSKWPA2PSK/AES")
                    || wifiApItem.getSecurity().toUpperCase().equals("WPA1PSKWPA2PSK/TKIPAES")) {
                // Only these five WPA strings get a password field. Any other security value shows
                // no key input, though the checkbox listener below is still set.
                layoutPassword.setVisibility(View.VISIBLE);
                layoutShowPassword.setVisibility(View.VISIBLE);
            }

            // Switches the hex key and password fields together, whichever of them is visible.
            // Checked removes the transformation so the text is shown plainly, and unchecked masks
            // it again.
            checkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        inputHexKey.setTransformationMethod(null);
                        inputPassword.setTransformationMethod(null);
                    } else {
                        inputHexKey.setTransformationMethod(new PasswordTransformationMethod());
                        inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                    }
                }
            });
        }

        // The positive button is Forget for a connected item and Connect otherwise. Both start a
        // new task so the manager call runs off the UI thread.
        if (wifiApItem.isConnected()) {
            alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ap_forget), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new AsyncForget().execute();
                }
            });
        } else {
            alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ap_connect), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    new AsyncConnect().execute();
                }
            });
        }

        // Cancel has no action of its own; the dialog still closes and the dismiss listener below
        // still runs.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_ap_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // The listener field is read at dismissal, so a listener given through setListener after
        // construction still receives onDismissDialog.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                apConnectDialogListener.onDismissDialog();
            }
        });
    }

    private class AsyncForget extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Errors are logged, and onForgetAP is then not called.
                ApClientModeManager.instance().forgetAp();
            } catch (Exception e) {
                App.v("Disconnect AP.");
                App.printStackTrace(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure nothing is reported; on success onForgetAP runs on the UI thread.
            if (!result) {
                return;
            }
            apConnectDialogListener.onForgetAP();
            super.onPostExecute(result);
        }
    }

    private class AsyncConnect extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                int keyIndexValue = 0;
                // getSelectedItemPosition gives -1 when nothing is selected, and that falls to 0
                // here. For a non-WEP item the spinner has no adapter, so key index keyIndex[0],
                // which is 1, is sent. For a WEP item, position 2 picks keyIndex[2], which is 3.
                if (spinnerKeyIndex.getSelectedItemPosition() > 0) {
                    keyIndexValue = spinnerKeyIndex.getSelectedItemPosition();
                } else {
                    keyIndexValue = 0;
                }

                // Exceptions are logged, and onConnectAP and the settings prompt then do not follow.
                ApClientModeManager.instance().connectAp(
                        wifiApItem,
                        keyIndex[keyIndexValue],
                        inputHexKey.getText().toString(),
                        inputPassword.getText().toString());
            } catch (Exception e) {
                App.v("Connect AP.");
                App.printStackTrace(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure nothing follows. On success the listener is told first, then a dialog
            // offers to open the system settings, chosen by CompatibilityUtil.isKindleFire just as
            // in the SSID flow.
            if (!result) {
                return;
            }
            apConnectDialogListener.onConnectAP();
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
            alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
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
            super.onPostExecute(result);
        }
    }

    /**
     * onOpenDialog follows show and onDismissDialog follows any dismissal. onConnectAP and
     * onForgetAP come only after the manager call returns without throwing.
     */
    public interface ApConnectDialogListener {
        void onOpenDialog();

        void onDismissDialog();

        void onConnectAP();

        void onForgetAP();
    }

    /**
     * Key numbers offered for WEP. Array position equals spinner position, so the value sent is
     * the position plus one.
     */
    final Integer[] keyIndex = new Integer[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9
    };
}
