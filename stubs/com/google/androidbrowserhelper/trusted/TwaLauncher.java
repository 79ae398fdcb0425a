/*
 * Stand-in for the Trusted Web Activity helper library's TwaLauncher, written for this project from
 * PhoneActivity's calls. It binds the browser that offers a Custom Tabs service, opens a session
 * with the given callback, lets the splash strategy configure the launch, then starts the Trusted
 * Web Activity intent; without such a browser it runs the fallback strategy.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import java.util.List;

public class TwaLauncher {
    public interface FallbackStrategy {
        void launch(Context context, TrustedWebActivityIntentBuilder builder, String providerPackage,
                Runnable completionCallback);
    }

    private final Context context;
    private final String providerPackage;
    private CustomTabsServiceConnection connection;
    private boolean destroyed;

    public TwaLauncher(Context context) {
        this.context = context;
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);
        // Takes the first package that answers the Custom Tabs connection intent, whatever its
        // support; the library's TwaLauncher instead asks TwaProviderPicker, which favours a
        // browser that supports Trusted Web Activities and may settle on a Custom Tab or plain
        // browser launch instead.
        providerPackage = services.isEmpty() ? null : services.get(0).serviceInfo.packageName;
    }

    public String getProviderPackage() {
        return providerPackage;
    }

    public void launch(TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback,
            SplashScreenStrategy splashScreenStrategy, Runnable onLaunched,
            FallbackStrategy fallbackStrategy) {
        if (providerPackage == null) {
            fallbackStrategy.launch(context, builder, null, onLaunched);
            return;
        }
        if (splashScreenStrategy != null) {
            splashScreenStrategy.onTwaLaunchInitiated(providerPackage, builder);
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                if (destroyed) return;
                CustomTabsSession session = client.newSession(callback);
                if (session == null) {
                    fallbackStrategy.launch(context, builder, providerPackage, onLaunched);
                    return;
                }
                Runnable launch = () -> {
                    if (destroyed) return;
                    builder.build(session).launchTrustedWebActivity(context);
                    if (onLaunched != null) onLaunched.run();
                };
                if (splashScreenStrategy != null) {
                    splashScreenStrategy.configureTwaBuilder(builder, session, launch);
                } else {
                    launch.run();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(context, providerPackage, connection)) {
            connection = null;
            fallbackStrategy.launch(context, builder, providerPackage, onLaunched);
        }
    }

    public void destroy() {
        destroyed = true;
        if (connection != null) context.unbindService(connection);
        connection = null;
    }
}
