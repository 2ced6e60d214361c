/*
 * Reads the app's label from its application info, either as a string resource id or as text.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;

/** The app's own name, as shared when nothing is playing. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getLabelResId(Context context) {
        // labelRes is 0 when the manifest gives the label as literal text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the given label resource, or the app's label if there is none. */
    public static String getLabel(Context context, int labelResId) {
        // An id of 0 or less falls back to loadLabel, which also handles a literal label.
        return labelResId > 0
                ? context.getString(labelResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
