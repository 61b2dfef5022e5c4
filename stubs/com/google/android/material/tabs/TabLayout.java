/*
 * Stand-in for Material Components (com.google.android.material:material), which is not served
 * here. Does only what this project calls: a horizontal row of one-line text tabs; a click (or
 * selectTab) selects one and tells the listeners. The first tab added is selected.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's TabLayout, which is a HorizontalScrollView, this is a plain LinearLayout:
 * tabs share the width equally, never scroll, and no selection indicator is drawn.
 */
public class TabLayout extends LinearLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final TextView mView;
        private int mId = NO_ID;

        Tab(TextView view) {
            mView = view;
        }

        public Tab setId(int id) {
            mId = id;
            return this;
        }

        public int getId() {
            return mId;
        }

        public Tab setText(int resId) {
            mView.setText(resId);
            return this;
        }
    }

    private static final float UNSELECTED_ALPHA = 0.6f;

    private final List<OnTabSelectedListener> mListeners = new ArrayList<>();
    private Tab mSelected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public Tab newTab() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // Selection shows only through alpha, 1 when selected and 0.6 otherwise, where the library
        // colours tab text from a state list.
        view.setAlpha(UNSELECTED_ALPHA);
        // One line: a title wider than its share shrinks (down to half size), as fixed tabs do.
        view.setMaxLines(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int size = Math.round(view.getTextSize());
            view.setAutoSizeTextTypeUniformWithConfiguration(size / 2, size, 1, TypedValue.COMPLEX_UNIT_PX);
        }
        Tab tab = new Tab(view);
        view.setOnClickListener(v -> selectTab(tab));
        return tab;
    }

    public void addTab(Tab tab) {
        addView(tab.mView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (mSelected == null) {
            selectTab(tab);
        }
    }

    public void removeAllTabs() {
        removeAllViews();
        mSelected = null;
    }

    public void selectTab(Tab tab) {
        Tab previous = mSelected;
        if (tab == previous) {
            for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
                listener.onTabReselected(tab);
            }
            return;
        }
        mSelected = tab;
        if (previous != null) {
            previous.mView.setSelected(false);
            previous.mView.setAlpha(UNSELECTED_ALPHA);
            for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
                listener.onTabUnselected(previous);
            }
        }
        if (tab != null) {
            tab.mView.setSelected(true);
            tab.mView.setAlpha(1f);
            for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
                listener.onTabSelected(tab);
            }
        }
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void clearOnTabSelectedListeners() {
        mListeners.clear();
    }
}
