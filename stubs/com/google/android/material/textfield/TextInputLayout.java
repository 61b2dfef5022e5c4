/*
 * Stand-in for Material Components (com.google.android.material:material), which is not served
 * here. Does only what this project calls: a vertical LinearLayout around a text field that
 * shows an error text under it (setError, null clears it).
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * There is no hint, counter or box as in the library, and the error text is a fixed red rather
 * than a themed colour.
 */
public class TextInputLayout extends LinearLayout {
    private TextView mErrorView;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setError(CharSequence error) {
        if (error == null) {
            if (mErrorView != null) {
                mErrorView.setText(null);
                mErrorView.setVisibility(View.GONE);
            }
            return;
        }
        if (mErrorView == null) {
            mErrorView = new TextView(getContext());
            mErrorView.setTextColor(Color.RED);
            addView(mErrorView);
        }
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }

}
