/*
 * Wraps the wizard_holder layout, whose root is a LinearLayout; no children are bound, so the
 * binding holds only that root. inflate builds the tree and passes it to bind, which checks for
 * null and casts.
 */
package com.dorsara.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorsara.streamer.R;

public final class WizardHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private WizardHolderBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.wizard_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardHolderBinding bind(@NonNull View rootView) {
    // No child lookup runs here that would dereference rootView. Without this check, a null root
    // would pass the cast and yield a binding whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout's root is not a LinearLayout.
    return new WizardHolderBinding((LinearLayout) rootView);
  }
}
