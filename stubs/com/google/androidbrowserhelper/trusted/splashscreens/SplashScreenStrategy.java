/*
 * Stand-in for the Trusted Web Activity helper library's SplashScreenStrategy, written for this
 * project from PhoneActivity's calls.
 */
package com.google.androidbrowserhelper.trusted.splashscreens;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public interface SplashScreenStrategy {
    /** Called as the launch starts, before the browser is bound. */
    void onTwaLaunchInitiated(String providerPackageName, TrustedWebActivityIntentBuilder builder);

    /** Adjusts the builder once the session exists; the launch goes on when onSessionConfigured runs. */
    void configureTwaBuilder(TrustedWebActivityIntentBuilder builder, CustomTabsSession session,
            Runnable onSessionConfigured);
}
