/*
 * Stand-in for the Trusted Web Activity helper library's QualityEnforcer, written for this project:
 * the session callback that PhoneActivity extends.
 */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {
}
