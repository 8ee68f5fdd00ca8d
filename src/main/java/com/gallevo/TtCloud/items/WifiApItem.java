/*
 * Turns one access-point element of a site-survey XML reply into a clickable list row that shows
 * its SSID, its security or connected state, and a signal icon. The constructor parses the
 * element's children into the fields, then inflates the row layout and fills its views, all inside
 * setAttribute. A click opens a fresh ApConnectDialog whose callbacks go to the listener given to
 * setApConnectDialogListener, or to the do-nothing listener installed during parsing if none was
 * given. The connect and forget callbacks first relabel the row as connecting or canceling on the
 * view's thread, then pass the call on.
 */
package com.gallevo.TtCloud.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.ApConnectDialog;

import org.w3c.dom.NodeList;

public class WifiApItem extends LinearLayout implements View.OnClickListener {
	private View view;
	private ApConnectDialog apConnectDialog;
	private ApConnectDialog.ApConnectDialogListener apConnectDialogListener;
	private Context context;

	private String name;
	private String security;
	private int signal;
	private int channel;
	private boolean connected;

	private TextView apName;
	private TextView apDescription;
	private ImageView apSignalIcon;

	public WifiApItem(Context context, org.w3c.dom.Node node) {
		super(context);
		this.context = context;
		setAttribute(node);
	}

	public int getChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}

	public String getSecurity() {
		return security;
	}

	public int getSignal() {
		return signal;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void onClick(final View v) {
		// Each click builds a new dialog bound to this item, and the field keeps only the latest
		// one.
		apConnectDialog = new ApConnectDialog(context, this);
		apConnectDialog.setListener(new ApConnectDialog.ApConnectDialogListener() {

			@Override
			public void onOpenDialog() {
				apConnectDialogListener.onOpenDialog();
			}

			@Override
			public void onDismissDialog() {
				apConnectDialogListener.onDismissDialog();
			}

			@Override
			public void onConnectAP() {
				try {
					// The relabel and the forwarded call run together in a Runnable posted to the
					// clicked view, so the text changes on the view's thread before the outer
					// listener hears of it.
					v.post(new Runnable() {
						@Override
						public void run() {
							apDescription.setText(context.getString(R.string.menu_ap_connecting));
							apConnectDialogListener.onConnectAP();
						}
					});
				} catch (Exception e) {
					App.printStackTrace("Reset WifiApItem to Connecting Fail.", e);
				}
			}

			@Override
			public void onForgetAP() {
				try {
					v.getHandler().post(new Runnable() {
						@Override
						public void run() {
							apDescription.setText(context.getString(R.string.menu_ap_canceling));
							apConnectDialogListener.onForgetAP();
						}
					});
				} catch (Exception e) {
					App.printStackTrace("Reset WifiApItem to Forget Fail.", e);
				}
			}

		});
		apConnectDialog.show();
	}

	public void setApConnectDialogListener(ApConnectDialog.ApConnectDialogListener apConnectDialogListener) {
		this.apConnectDialogListener = apConnectDialogListener;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	/**
	 * This must run before anything reads the fields or views, because it fills the fields from
	 * the element's children and only then inflates and labels the row from them. Tags not matched
	 * below are ignored.
	 */
	@SuppressWarnings("deprecation")
	private void setAttribute(org.w3c.dom.Node node) {
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			org.w3c.dom.Node child = nodeList.item(i);
			String tagName = child.getNodeName();
			if ("SSIDName".equals(tagName)) {
				NodeList ssidNodeList = child.getChildNodes();
				if (ssidNodeList.getLength() == 1) {
					setName(String.valueOf(child.getFirstChild().getNodeValue()));
				} else {
					// SSID may be split across several text nodes
					String SsidName = "";
					for (int j=0;j<ssidNodeList.getLength();j++)
					SsidName = SsidName + String.valueOf(ssidNodeList.item(j).getNodeValue());
					setName(SsidName);
				}
			} else if ("SecurMode".equals(tagName)) {
				setSecurity(String.valueOf(child.getFirstChild().getNodeValue()));
			} else if ("APCLIChannel".equals(tagName)) {
				// Unlike signal and connected, a missing or non-numeric channel is not caught
				// here. The exception leaves the constructor, and in
				// ApClientModeManager.getWifiApItems it ends the building of the whole list.
				setChannel(Integer.valueOf(child.getFirstChild().getNodeValue()));
			} else if ("APCLISignal".equals(tagName)) {
				try {
					// A missing or non-numeric signal falls back to 0, which draws the weakest
					// icon below.
					setSignal(Integer.valueOf(child.getFirstChild().getNodeValue()));
				} catch (Exception e) {
					setSignal(0);
				}
			} else if ("Connected".equals(tagName)) {
				try {
					// Only the exact text "1" counts as connected; any other text, or an element
					// with no text, leaves it false.
					setConnected(child.getFirstChild().getNodeValue().equals("1"));
				} catch (Exception e) {
					setConnected(false);
				}
			}
		}

		// This gives the forwarding in onClick a target even if setApConnectDialogListener is
		// never called; a later call to that setter replaces it.
		apConnectDialogListener = new ApConnectDialog.ApConnectDialogListener() {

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

		// This local context is the application context and hides the field. The layout and labels
		// here use it, while onClick uses the context passed to the constructor.
		Context context = App.instance().getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.item_wifi_ap, this);
		apName = (TextView) view.findViewById(R.id.ap_name);
		apDescription = (TextView) view.findViewById(R.id.ap_description);
		apSignalIcon = (ImageView) view.findViewById(R.id.ap_signal_icon);
		view.setFocusable(true);
		view.setClickable(true);

		apName.setText(getName());

		// A connected AP shows the connected label. Otherwise a secured one shows prefix +
		// security + postfix, and an open one ("NONE") or one with no SecurMode gets no text here.
		if (isConnected()) {
			apDescription.setText(context.getString(R.string.menu_ap_connected));
		} else {
			if (getSecurity() != null && !getSecurity().equals("NONE"))
				apDescription.setText(context.getString(R.string.dialog_wifi_aps_description_prefix) + getSecurity()
						+ context.getString(R.string.dialog_wifi_aps_description_postfix));
		}

		// Signal falls into buckets of 20. For example, 55 fails <21 and <41 and matches <61,
		// which gives wifi_signal_2. Values of 101 or more match no branch, so no image is set
		// here, and negative values get wifi_signal_0.
		if (getSignal() < 21) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_0);
		} else if (getSignal() < 41) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_1);
		} else if (getSignal() < 61) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_2);
		} else if (getSignal() < 81) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_3);
		} else if (getSignal() < 101) {
			apSignalIcon.setImageResource(R.drawable.wifi_signal_4);
		}

		view.setOnClickListener(this);
	}

	public interface WifiApItemListener extends ApConnectDialog.ApConnectDialogListener {
		public void onDismiss();
	}
}
