/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: the default SharedPreferences (the platform's
 * "<package>_preferences" file), new screens, and the XML inflation of a screen: each tag names
 * a preference class (a simple name is taken from this package), built with (Context,
 * AttributeSet); groups hold the tags inside them.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class PreferenceManager {
    private final Context mContext;
    private final PreferenceFragmentCompat mFragment;

    PreferenceManager(Context context, PreferenceFragmentCompat fragment) {
        mContext = context;
        mFragment = fragment;
    }

    /** The same file as the platform android.preference.PreferenceManager's default one. */
    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getSharedPreferences() {
        return getDefaultSharedPreferences(mContext);
    }

    public PreferenceScreen createPreferenceScreen(Context context) {
        PreferenceScreen screen = new PreferenceScreen(context, null);
        screen.onAttachedToHierarchy(this);
        return screen;
    }

    void onPreferenceTreeClick(Preference preference) {
        mFragment.onPreferenceTreeClick(preference);
    }

    void onHierarchyChanged() {
        mFragment.onHierarchyChanged();
    }

    /** Builds the screen of an R.xml resource, attached to this manager. */
    PreferenceScreen inflate(int xmlResId) {
        try (XmlResourceParser parser = mContext.getResources().getXml(xmlResId)) {
            PreferenceScreen root = null;
            Deque<Preference> open = new ArrayDeque<>();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    Preference preference = create(parser.getName(), parser);
                    if (root == null) {
                        if (!(preference instanceof PreferenceScreen)) {
                            throw new InflateException("The root of a preference XML must be a PreferenceScreen");
                        }
                        root = (PreferenceScreen) preference;
                        root.onAttachedToHierarchy(this);
                    } else if (open.peek() instanceof PreferenceGroup) {
                        ((PreferenceGroup) open.peek()).addPreference(preference);
                    } else {
                        throw new InflateException(parser.getPositionDescription() + ": only a group can hold preferences");
                    }
                    open.push(preference);
                } else if (type == XmlPullParser.END_TAG) {
                    open.pop();
                }
            }
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Unable to read preference XML " + Integer.toHexString(xmlResId), e);
        }
    }

    private Preference create(String tag, XmlResourceParser attrs) {
        String className = tag.indexOf('.') < 0 ? "androidx.preference." + tag : tag;
        try {
            return (Preference) Class.forName(className)
                    .getConstructor(Context.class, android.util.AttributeSet.class)
                    .newInstance(mContext, attrs);
        } catch (ReflectiveOperationException e) {
            throw new InflateException(attrs.getPositionDescription() + ": cannot create " + className, e);
        }
    }
}
