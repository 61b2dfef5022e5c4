/*
 * Stand-in for AndroidX Core (androidx.core:core), which is not served here.
 * Does only what this project calls, on the platform Html.
 */
package androidx.core.text;

import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {
    public static final int FROM_HTML_MODE_LEGACY = Html.FROM_HTML_MODE_LEGACY;

    private HtmlCompat() {}

    public static Spanned fromHtml(String source, int flags) {
        return Html.fromHtml(source, flags);
    }
}
