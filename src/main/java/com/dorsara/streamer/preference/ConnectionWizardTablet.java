/*
 * Moves the form that ConnectionWizard's onCreate builds into the tablet holder layout, and makes
 * the holder the content view.
 */
package com.dorsara.streamer.preference;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorsara.streamer.databinding.WizardHolderBinding;

/**
 * The connection wizard of extra-large screens: the same form, inside the wizard_holder panel of
 * a dialog window. ConnectionWizardTabletHolder starts it for a result and closes on whatever it
 * returns, so it only has to finish, as the wizard does after saving and on cancel.
 */
public class ConnectionWizardTablet extends ConnectionWizard {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WizardHolderBinding holder = WizardHolderBinding.inflate(getLayoutInflater());
        View form = binding.getRoot();
        ((ViewGroup) form.getParent()).removeView(form);
        holder.getRoot().addView(form, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(holder.getRoot());
    }
}
