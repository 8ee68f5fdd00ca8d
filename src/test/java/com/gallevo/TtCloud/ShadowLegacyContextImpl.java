/*
 * While this shadow is in use, its validateServiceIntent takes the place of Robolectric's for each
 * service intent the app sends in tests.
 */
package com.gallevo.TtCloud;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android accepts implicit service intents from apps that target an SDK below 21, as this one does;
 * Robolectric's ContextImpl shadow refuses them whatever the target. This keeps Android's rule.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// From 21 up the check goes to Robolectric's shadow, so only older targets skip it.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
