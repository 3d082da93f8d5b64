/*
 * Opens a URI in a Custom Tab when some installed package offers the Custom Tabs service.
 * Otherwise it hands the URI to the caller's fallback. With no provider and no fallback, nothing
 * opens.
 */
package com.dalteria.viviscilla.utils.custom_tabs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

/** Apre un indirizzo in una Custom Tab, o con il fallback se nessun browser le offre. */
public class CustomTabActivityHelper {

    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // Supported means at least one service answers the Custom Tabs connection action.
        // MATCH_ALL asks the package manager not to filter the result.
        boolean supported = !activity.getPackageManager().queryIntentServices(service, PackageManager.MATCH_ALL).isEmpty();
        if (!supported) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        customTabsIntent.launchUrl(activity, uri);
    }
}
