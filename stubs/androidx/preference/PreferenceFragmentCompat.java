/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: a fragment showing a PreferenceScreen (built from R.xml in
 * onCreatePreferences, or in code) as rows in a LinearLayout inside a ScrollView, rebuilt when
 * the screen changes. A click on a row whose preference names a fragment (android:fragment or
 * setFragment), and that its click listener leaves unhandled, replaces this fragment in its
 * container with a new instance of that class, with a back-stack entry.
 */
package androidx.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private LinearLayout mList;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(requireContext(), this);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(requireContext());
        mList = new LinearLayout(requireContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        onHierarchyChanged();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mList = null;
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    /** Adds the preferences of the XML screen to the current screen (or makes it the screen). */
    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = mPreferenceManager.inflate(preferencesResId);
        if (mPreferenceScreen == null) {
            setPreferenceScreen(screen);
            return;
        }
        List<Preference> preferences = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            preferences.add(screen.getPreference(i));
        }
        screen.removeAll();
        for (Preference preference : preferences) {
            mPreferenceScreen.addPreference(preference);
        }
    }

    /** Makes the XML screen (or its nested screen with the key rootKey) the screen. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        PreferenceScreen screen = mPreferenceManager.inflate(preferencesResId);
        if (rootKey != null) {
            Preference root = screen.findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
            screen = (PreferenceScreen) root;
        }
        setPreferenceScreen(screen);
    }

    private void setPreferenceScreen(PreferenceScreen screen) {
        mPreferenceScreen = screen;
        onHierarchyChanged();
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /** Opens the fragment the preference names; false when it names none. */
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getFragment() == null) {
            return false;
        }
        Fragment fragment = Fragment.instantiate(preference.getFragment());
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(((View) getView().getParent()).getId(), fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /** Lays out the rows again: one per visible preference, a category's rows after its title. */
    void onHierarchyChanged() {
        if (mList == null) {
            return;
        }
        mList.removeAllViews();
        if (mPreferenceScreen != null) {
            addRows(mPreferenceScreen);
        }
    }

    private void addRows(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (!preference.isVisible()) {
                preference.mViewHolder = null;
                continue;
            }
            PreferenceViewHolder holder = new PreferenceViewHolder(preference.onCreateRowView(mList));
            preference.mViewHolder = holder;
            preference.onBindViewHolder(holder);
            mList.addView(holder.itemView);
            if (preference instanceof PreferenceCategory) {
                addRows((PreferenceGroup) preference);
            }
        }
    }
}
