/*
 * Turns an HTML string into styled text, mapping null to an empty string.
 */
package com.dalteria.viviscilla.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtils {

    public static Spanned fromHtml(String html) {
        if (html == null) {
            html = "";
        }
        // API level N (24) and newer take a mode flag; legacy mode keeps the older parsing
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
