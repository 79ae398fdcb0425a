/*
 * Stand-in for the browser that hosts the Trusted Web Activity, written for this project: a Custom
 * Tabs service that shows one page per session. Once the app's intent opens the page it reports the
 * navigation, answers origin validation for the page's origin, opens the postMessage channel when
 * asked, records what the app posts, and hands the page's messages (given by the run) to the app.
 */
package net.cyrevia.stub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInBrowser extends CustomTabsService {
    private static final String POST_MESSAGE_ORIGIN = "androidx.browser.customtabs.POST_MESSAGE_ORIGIN";
    private final Map<CustomTabsSessionToken, Tab> tabs = new HashMap<>();
    private final List<String> posted = new ArrayList<>();
    private Tab shown;

    private static final class Tab {
        final CustomTabsCallback callback;
        final List<Object[]> validations = new ArrayList<>();
        Uri page;
        boolean channel;

        Tab(CustomTabsCallback callback) {
            this.callback = callback;
        }
    }

    /** Opens the page that a Trusted Web Activity intent names, in that intent's session. */
    public void open(Intent intent) {
        Tab tab = tabs.get(CustomTabsSessionToken.getSessionTokenFromIntent(intent));
        if (tab == null) throw new IllegalArgumentException("No session for " + intent);
        shown = tab;
        navigate(intent.getData());
    }

    /** The shown page moves to another address, as when its user follows a link. */
    public void navigate(Uri page) {
        Tab tab = shown;
        tab.page = page;
        tab.channel = false;
        tab.callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null);
        for (Object[] validation : tab.validations) answer(tab, (Integer) validation[0], (Uri) validation[1]);
        tab.validations.clear();
        tab.callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
    }

    /** The page sends a message to the app through the open channel. */
    public void pageSends(String message) {
        if (shown == null || !shown.channel) throw new IllegalStateException("No message channel");
        Bundle extras = new Bundle();
        extras.putParcelable(POST_MESSAGE_ORIGIN, origin(shown.page));
        shown.callback.onPostMessage(message, extras);
    }

    /** Everything the app has posted to the page, oldest first. */
    public List<String> posted() {
        return new ArrayList<>(posted);
    }

    private static Uri origin(Uri page) {
        return new Uri.Builder().scheme(page.getScheme()).encodedAuthority(page.getEncodedAuthority()).build();
    }

    private static void answer(Tab tab, int relation, Uri origin) {
        tab.callback.onRelationshipValidationResult(relation, origin, origin(tab.page).equals(origin), null);
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        tabs.put(sessionToken, new Tab(sessionToken.getCallback()));
        return true;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        Tab tab = tabs.get(sessionToken);
        if (tab == null) return false;
        // A page not yet shown is validated once it opens.
        if (tab.page == null) tab.validations.add(new Object[] {relation, origin});
        else answer(tab, relation, origin);
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        Tab tab = tabs.get(sessionToken);
        if (tab == null || tab.page == null) return false;
        tab.channel = true;
        tab.callback.onMessageChannelReady(null);
        return true;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        Tab tab = tabs.get(sessionToken);
        if (tab == null || !tab.channel) return RESULT_FAILURE_MESSAGING_ERROR;
        posted.add(message);
        return RESULT_SUCCESS;
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
