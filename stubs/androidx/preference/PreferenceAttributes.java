/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Reads the android: attributes of a preference in XML (a helper of this stand-in).
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

final class PreferenceAttributes {
    private static final int[] ATTRS = sorted(
            android.R.attr.key, android.R.attr.title, android.R.attr.summary,
            android.R.attr.defaultValue, android.R.attr.persistent, android.R.attr.enabled,
            android.R.attr.selectable, android.R.attr.visible, android.R.attr.fragment, android.R.attr.layout,
            android.R.attr.entries, android.R.attr.entryValues, android.R.attr.dialogTitle,
            android.R.attr.min, android.R.attr.max);

    private final TypedArray mArray;

    PreferenceAttributes(Context context, AttributeSet attrs) {
        mArray = context.obtainStyledAttributes(attrs, ATTRS);
    }

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }

    TypedArray array() {
        return mArray;
    }

    int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    boolean has(int attr) {
        return mArray.hasValue(index(attr));
    }

    String getString(int attr) {
        return mArray.getString(index(attr));
    }

    CharSequence getText(int attr) {
        return mArray.getText(index(attr));
    }

    CharSequence[] getTextArray(int attr) {
        return mArray.getTextArray(index(attr));
    }

    boolean getBoolean(int attr, boolean defValue) {
        return mArray.getBoolean(index(attr), defValue);
    }

    int getInt(int attr, int defValue) {
        return mArray.getInt(index(attr), defValue);
    }

    int getResourceId(int attr, int defValue) {
        return mArray.getResourceId(index(attr), defValue);
    }

    void recycle() {
        mArray.recycle();
    }
}
