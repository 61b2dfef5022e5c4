/*
 * Stand-in for Material Components (com.google.android.material:material), which is not served
 * here. Does only what this project calls: a SwitchCompat under the Material name.
 */
package com.google.android.material.switchmaterial;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchMaterial extends SwitchCompat {
    public SwitchMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
