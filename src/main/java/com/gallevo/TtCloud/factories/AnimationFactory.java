/*
 * Turns one of ten string keys into a view animation, loaded from the matching anim resource
 * through the application's base context. A new Animation is returned on each call. Keys are
 * compared with equals, so any equal string matches. A null name throws NullPointerException, and
 * an unknown name returns null. The key fields are public and not final, so reassigning one
 * changes which string selects that animation.
 */
package com.gallevo.TtCloud.factories;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class AnimationFactory {
	
	/**
	 * Each key pairs a fade in or fade out with no move or one of four move directions;
	 * getAnimation tests them in the order declared.
	 */
	public static String FadeInAnimation = "FadeInAnimation";
	public static String FadeInMoveDownAnimation = "FadeInMoveDownAnimation";
	public static String FadeInMoveUpAnimation = "FadeInMoveUpAnimation";
	public static String FadeInMoveLeftAnimation = "FadeInMoveLeftAnimation";
	public static String FadeInMoveRightAnimation = "FadeInMoveRightAnimation";
	
	public static String FadeOutAnimation = "FadeOutAnimation";
	public static String FadeOutMoveDownAnimation = "FadeOutMoveDownAnimation";
	public static String FadeOutMoveUpAnimation = "FadeOutMoveUpAnimation";
	public static String FadeOutMoveLeftAnimation = "FadeOutMoveLeftAnimation";
	public static String FadeOutMoveRightAnimation = "FadeOutMoveRightAnimation";


    public static Animation getAnimation(String name) {
    	
    	// Stays null when no key matches, and that null is returned to the caller.
    	Animation animation = null;
    	// Requires App.instance() to be set up already, so this cannot run before the application
    	// object exists.
    	Context context = App.instance().getBaseContext();
    	
    	// Example: "FadeOutMoveUpAnimation" fails the first seven tests and loads
    	// R.anim.fade_out_and_move_up.
    	if (name.equals(FadeInAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    	}
    	else if (name.equals(FadeInMoveDownAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_down);
    	}
    	else if (name.equals(FadeInMoveUpAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_up);
    	}
    	else if (name.equals(FadeInMoveLeftAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_left);
    	}
    	else if (name.equals(FadeInMoveRightAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_and_move_right);
    	}
    	else if (name.equals(FadeOutAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    	}
    	else if (name.equals(FadeOutMoveDownAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_down);
    	}
    	else if (name.equals(FadeOutMoveUpAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_up);
    	}
    	else if (name.equals(FadeOutMoveLeftAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_left);
    	}
    	else if (name.equals(FadeOutMoveRightAnimation)) {
    		animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_and_move_right);
    	}
    	
    	return animation;
    }
}
