/*
 * Holds typed references to the five views of its layout, so callers need no findViewById. Both
 * inflate overloads end in bind, which looks up each view under the root. It then either builds
 * the binding or throws, naming the first missing ID. The constructor is private, so a binding
 * never exists with a view missing.
 */
package com.dorsara.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorsara.streamer.R;

/**
 * Typed references to the views of R.layout.activity_export_grove, rooted at a LinearLayout.
 * Instances come only from inflate or bind, which check that every listed view exists.
 */
public final class ActivityExportGroveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMark;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final ListView itemsTable;

  @NonNull
  public final TextView linkText;

  @NonNull
  public final ImageView qrImage;

  private ActivityExportGroveBinding(@NonNull LinearLayout rootView, @NonNull Button btnMark,
      @NonNull Button btnShare, @NonNull ListView itemsTable, @NonNull TextView linkText,
      @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.btnMark = btnMark;
    this.btnShare = btnShare;
    this.itemsTable = itemsTable;
    this.linkText = linkText;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportGroveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent still supplies layout parameters. Attaching is
    // done by hand below, which means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_export_grove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportGroveBinding bind(@NonNull View rootView) {
    // The last ID tried; the error path names the view that was missing.
    int id;
    // A labelled block instead of nested ifs: each failed lookup breaks out to the shared error
    // path, with id still holding the view that was not found.
    missingId: {
      id = R.id.btn_mark;
      Button btnMark = ViewBindings.findChildViewById(rootView, id);
      if (btnMark == null) {
        break missingId;
      }
      id = R.id.btn_share;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }
      id = R.id.items_table;
      ListView itemsTable = ViewBindings.findChildViewById(rootView, id);
      if (itemsTable == null) {
        break missingId;
      }
      id = R.id.link_text;
      TextView linkText = ViewBindings.findChildViewById(rootView, id);
      if (linkText == null) {
        break missingId;
      }
      id = R.id.qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }
      // The cast needs the layout's root to be a LinearLayout; any other root type fails here with
      // a ClassCastException.
      return new ActivityExportGroveBinding((LinearLayout) rootView, btnMark, btnShare,
          itemsTable, linkText, qrImage);
    }
    // getResourceName gives the full package:type/entry name of the ID, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
