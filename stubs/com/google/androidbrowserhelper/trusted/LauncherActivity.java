/*
 * Stand-in for the Trusted Web Activity helper library's LauncherActivity, written for this project
 * from PhoneActivity's calls: the served 2.0.0 lacks what PhoneActivity uses. It reads the start URL
 * from the activity's manifest meta-data and launches it through androidx.browser.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";
    private TwaLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcher = createTwaLauncher();
        launcher.launch(new TrustedWebActivityIntentBuilder(startUrl()), getCustomTabsCallback(),
                null, null, (context, builder, providerPackage, completion) -> {
                    // Without a Trusted Web Activity provider the page opens in whatever views it.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, builder.getUri()));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    if (completion != null) completion.run();
                });
    }

    private Uri startUrl() {
        try {
            Bundle data = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            return Uri.parse(data.getString(DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            throw new IllegalStateException("No " + DEFAULT_URL + " meta-data", error);
        }
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return new QualityEnforcer();
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }

    @Override
    protected void onDestroy() {
        if (launcher != null) launcher.destroy();
        super.onDestroy();
    }
}
