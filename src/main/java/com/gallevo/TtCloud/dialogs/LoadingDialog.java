/*
 * Shows a title-less loading dialog with a looping image animation and an optional cancel button.
 * createDialog keeps one static reference, dismissing the earlier dialog before building a new
 * one, and dismiss clears it. The listener is called from dismiss, which the cancel button also
 * uses, and from onBackPressed.
 */
package com.gallevo.TtCloud.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

/** Dialog showing a loading animation with an optional cancel button; only one is shown at a time. */
public class LoadingDialog extends Dialog {   
	
	Context context;
	/**
	 * Last dialog returned by createDialog; dismiss resets it to null in its finally block, even
	 * when closing throws.
	 */
	private static LoadingDialog showedDialog=null;
	private ImageView icon;
	private AnimationDrawable loadingAnimation;
	private Button btnCancel;
	/**
	 * No-op default, so dismiss and onBackPressed can call the listener without a null check.
	 */
	private LoadingDialogListener listener = new LoadingDialogListener() {
        public void onCancelClick(DialogInterface dialog) {
        }
    };
	/**
	 * Any exception from closing the old dialog is ignored. The new dialog is only built here; the
	 * caller must still call show().
	 */
	public static LoadingDialog createDialog(Context context,boolean showCancelButton){
		if(showedDialog!=null){
			try{
				showedDialog.dismiss();
			}catch(Exception e){}
		}
		
	    showedDialog =  new LoadingDialog(context,showCancelButton);
	    return showedDialog;
	}
	
	public LoadingDialog(Context context, int theme,boolean showCancelButton){
	    super(context, theme);  
	    init(context,showCancelButton);
	}
	
	protected LoadingDialog(Context context,boolean showCancelButton) {
		super(context);
		init(context,showCancelButton);
	}
	
	/**
	 * Every close path notifies the listener first, so it fires on programmatic closes too, not
	 * only on cancel.
	 */
	public void dismiss(){
		try{
			listener.onCancelClick(this);
			super.dismiss();
		} catch(Exception e){
			App.printStackTrace(e);
		} finally {
			showedDialog = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		listener.onCancelClick(this);
		super.onBackPressed();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {            

        // Runs on every focus change, gained or lost, since hasFocus is not checked; init only
        // looks the drawable up.
        loadingAnimation.start();
    }
	
	public void setLoadingDialogListener(LoadingDialogListener listener) {
        this.listener = listener;
    }
	
	public interface LoadingDialogListener {
        public void onCancelClick(DialogInterface dialog);
    }
	
	private void init(Context context,boolean showCancelButton){
		// Must come before setContentView, or Android throws when the feature is requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context=context;
		this.setContentView(R.layout.dialog_loading);
		icon=(ImageView)this.findViewById(R.id.icon);
		// The layout's icon view must have an AnimationDrawable background, or this cast throws
		// ClassCastException.
		loadingAnimation = (AnimationDrawable)icon.getBackground();
		
		btnCancel=(Button)this.findViewById(R.id.cancel);
		// A hidden button still gets the click listener below; it just cannot be tapped.
		if(!showCancelButton)btnCancel.setVisibility(View.GONE);
		
		btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
            	LoadingDialog.this.dismiss();
            }
    	});
		
	}
	
}
