/*
 * Stand-in for Material Components (com.google.android.material:material), which is not served
 * here. Does only what this project calls: an AppCompatTextView under the Material name.
 */
package com.google.android.material.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MaterialTextView extends AppCompatTextView {
    public MaterialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
