/*
 * Wraps the view tree of a wizard layout whose root is a FrameLayout, giving typed, non-null
 * fields for its text inputs, their TextInputLayout wrappers, spinners with their labels and
 * RelativeLayout wrappers, hint and link texts, a switch and two buttons. A caller either inflates
 * the layout through one of the inflate overloads or hands an already inflated root to bind. Both
 * paths end in bind, the only caller of the private constructor. bind resolves each child by
 * resource ID in a fixed order and stops at the first one that is absent, throwing a
 * NullPointerException that names it, so a returned object never has a null field. Apart from
 * these view references the class keeps no state, and it sets no text, adapters or listeners on
 * the views.
 */
package com.dorsara.streamer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.dorsara.streamer.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot. The class and all its
 * fields are final, so one instance stays tied to the single view tree it was bound to; binding
 * another tree means calling bind or inflate again and using the new instance.
 */
public final class WizardBinding implements ViewBinding {
  /**
   * The root given to bind, cast to FrameLayout. It is the same object as frameContainer; this
   * private copy backs getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The edit text and its TextInputLayout wrapper are looked up separately, each by its own ID.
   * bind does not check that one is nested inside the other, only that both exist somewhere under
   * the root.
   */
  @NonNull
  public final AppCompatEditText buffering;

  @NonNull
  public final TextInputLayout bufferingWrapper;

  /**
   * The binding attaches no listeners, so cancelButton and saveButton respond only to what callers
   * set on them after binding.
   */
  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatTextView cdnLabel;

  /**
   * No adapter or selection is assigned to any spinner here; each holds whatever the inflated
   * layout gave it until a caller changes it.
   */
  @NonNull
  public final AppCompatSpinner cdnSpinner;

  @NonNull
  public final RelativeLayout cdnWrapper;

  /**
   * The conn* fields are typed only as AppCompatEditText. Their input types and initial text come
   * from the layout, and this class reads none of their values.
   */
  @NonNull
  public final AppCompatEditText connLatency;

  @NonNull
  public final AppCompatEditText connMaxbw;

  @NonNull
  public final AppCompatEditText connName;

  @NonNull
  public final AppCompatEditText connPassphrase;

  @NonNull
  public final AppCompatEditText connPassword;

  @NonNull
  public final AppCompatEditText connStreamid;

  @NonNull
  public final AppCompatEditText connUri;

  @NonNull
  public final AppCompatEditText connUsername;

  @NonNull
  public final LinearLayout dialogButtonsWrapper;

  @NonNull
  public final AppCompatEditText discovery;

  @NonNull
  public final TextInputLayout discoveryWrapper;

  @NonNull
  public final AppCompatTextView docsLink;

  /**
   * Not looked up by ID. bind assigns the root itself to this field, so frameContainer and
   * getRoot() return the same FrameLayout instance.
   */
  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final MaterialTextView ipList;

  @NonNull
  public final AppCompatEditText json;

  @NonNull
  public final TextInputLayout jsonWrapper;

  @NonNull
  public final MaterialTextView latencyHint;

  @NonNull
  public final TextInputLayout latencyWrapper;

  @NonNull
  public final LinearLayout linksWrapper;

  @NonNull
  public final MaterialTextView maxbwHint;

  @NonNull
  public final TextInputLayout maxbwWrapper;

  @NonNull
  public final AppCompatEditText metadata;

  @NonNull
  public final TextInputLayout metadataWrapper;

  @NonNull
  public final AppCompatTextView modeLabel;

  @NonNull
  public final AppCompatSpinner modeSpinner;

  @NonNull
  public final RelativeLayout modeWrapper;

  @NonNull
  public final TextInputLayout nameWrapper;

  @NonNull
  public final TextInputLayout passphraseWrapper;

  @NonNull
  public final TextInputLayout passwordWrapper;

  @NonNull
  public final AppCompatTextView pbkeylenLabel;

  @NonNull
  public final AppCompatSpinner pbkeylenSpinner;

  @NonNull
  public final RelativeLayout pbkeylenWrapper;

  /**
   * Typed as SwitchMaterial. If the view under this ID has an incompatible class, the assignment
   * in bind throws ClassCastException rather than producing null.
   */
  @NonNull
  public final SwitchMaterial preview;

  @NonNull
  public final MaterialTextView previewHint;

  @NonNull
  public final AppCompatTextView retransmitalgoLabel;

  @NonNull
  public final AppCompatSpinner retransmitalgoSpinner;

  @NonNull
  public final RelativeLayout retransmitalgoWrapper;

  @NonNull
  public final AppCompatTextView ristTutorialLink;

  @NonNull
  public final MaterialTextView ristprofileHint;

  @NonNull
  public final AppCompatTextView ristprofileLabel;

  @NonNull
  public final AppCompatSpinner ristprofileSpinner;

  @NonNull
  public final RelativeLayout ristprofileWrapper;

  @NonNull
  public final AppCompatButton saveButton;

  @NonNull
  public final MaterialTextView srtModeHint;

  @NonNull
  public final AppCompatTextView srtModeLabel;

  @NonNull
  public final AppCompatSpinner srtModeSpinner;

  @NonNull
  public final RelativeLayout srtModeWrapper;

  @NonNull
  public final TextInputLayout streamidWrapper;

  @NonNull
  public final AppCompatTextView tutorialLink;

  @NonNull
  public final TextInputLayout urlWrapper;

  @NonNull
  public final TextInputLayout usernameWrapper;

  @NonNull
  public final MaterialTextView vendorIdHint;

  @NonNull
  public final MaterialTextView wizardHint;

  @NonNull
  public final MaterialTextView wizardHintTalkback;

  /**
   * Private, so instances come only from bind, after every view has been found. It stores the
   * arguments in the same order as the field declarations and does no null checks of its own; bind
   * supplies that guarantee.
   */
  private WizardBinding(@NonNull FrameLayout rootView, @NonNull AppCompatEditText buffering,
      @NonNull TextInputLayout bufferingWrapper, @NonNull AppCompatButton cancelButton,
      @NonNull AppCompatTextView cdnLabel, @NonNull AppCompatSpinner cdnSpinner,
      @NonNull RelativeLayout cdnWrapper, @NonNull AppCompatEditText connLatency,
      @NonNull AppCompatEditText connMaxbw, @NonNull AppCompatEditText connName,
      @NonNull AppCompatEditText connPassphrase, @NonNull AppCompatEditText connPassword,
      @NonNull AppCompatEditText connStreamid, @NonNull AppCompatEditText connUri,
      @NonNull AppCompatEditText connUsername, @NonNull LinearLayout dialogButtonsWrapper,
      @NonNull AppCompatEditText discovery, @NonNull TextInputLayout discoveryWrapper,
      @NonNull AppCompatTextView docsLink,
      @NonNull FrameLayout frameContainer, @NonNull MaterialTextView ipList,
      @NonNull AppCompatEditText json, @NonNull TextInputLayout jsonWrapper,
      @NonNull MaterialTextView latencyHint, @NonNull TextInputLayout latencyWrapper,
      @NonNull LinearLayout linksWrapper, @NonNull MaterialTextView maxbwHint,
      @NonNull TextInputLayout maxbwWrapper, @NonNull AppCompatEditText metadata,
      @NonNull TextInputLayout metadataWrapper, @NonNull AppCompatTextView modeLabel,
      @NonNull AppCompatSpinner modeSpinner, @NonNull RelativeLayout modeWrapper,
      @NonNull TextInputLayout nameWrapper, @NonNull TextInputLayout passphraseWrapper,
      @NonNull TextInputLayout passwordWrapper, @NonNull AppCompatTextView pbkeylenLabel,
      @NonNull AppCompatSpinner pbkeylenSpinner, @NonNull RelativeLayout pbkeylenWrapper,
      @NonNull SwitchMaterial preview, @NonNull MaterialTextView previewHint,
      @NonNull AppCompatTextView retransmitalgoLabel,
      @NonNull AppCompatSpinner retransmitalgoSpinner,
      @NonNull RelativeLayout retransmitalgoWrapper,
      @NonNull AppCompatTextView ristTutorialLink, @NonNull MaterialTextView ristprofileHint,
      @NonNull AppCompatTextView ristprofileLabel, @NonNull AppCompatSpinner ristprofileSpinner,
      @NonNull RelativeLayout ristprofileWrapper, @NonNull AppCompatButton saveButton,
      @NonNull MaterialTextView srtModeHint, @NonNull AppCompatTextView srtModeLabel,
      @NonNull AppCompatSpinner srtModeSpinner, @NonNull RelativeLayout srtModeWrapper,
      @NonNull TextInputLayout streamidWrapper, @NonNull AppCompatTextView tutorialLink,
      @NonNull TextInputLayout urlWrapper, @NonNull TextInputLayout usernameWrapper,
      @NonNull MaterialTextView vendorIdHint, @NonNull MaterialTextView wizardHint,
      @NonNull MaterialTextView wizardHintTalkback) {
    this.rootView = rootView;
    this.buffering = buffering;
    this.bufferingWrapper = bufferingWrapper;
    this.cancelButton = cancelButton;
    this.cdnLabel = cdnLabel;
    this.cdnSpinner = cdnSpinner;
    this.cdnWrapper = cdnWrapper;
    this.connLatency = connLatency;
    this.connMaxbw = connMaxbw;
    this.connName = connName;
    this.connPassphrase = connPassphrase;
    this.connPassword = connPassword;
    this.connStreamid = connStreamid;
    this.connUri = connUri;
    this.connUsername = connUsername;
    this.dialogButtonsWrapper = dialogButtonsWrapper;
    this.discovery = discovery;
    this.discoveryWrapper = discoveryWrapper;
    this.docsLink = docsLink;
    // bind passes the root both as rootView and as frameContainer, so this field and rootView end
    // up holding one object.
    this.frameContainer = frameContainer;
    this.ipList = ipList;
    this.json = json;
    this.jsonWrapper = jsonWrapper;
    this.latencyHint = latencyHint;
    this.latencyWrapper = latencyWrapper;
    this.linksWrapper = linksWrapper;
    this.maxbwHint = maxbwHint;
    this.maxbwWrapper = maxbwWrapper;
    this.metadata = metadata;
    this.metadataWrapper = metadataWrapper;
    this.modeLabel = modeLabel;
    this.modeSpinner = modeSpinner;
    this.modeWrapper = modeWrapper;
    this.nameWrapper = nameWrapper;
    this.passphraseWrapper = passphraseWrapper;
    this.passwordWrapper = passwordWrapper;
    this.pbkeylenLabel = pbkeylenLabel;
    this.pbkeylenSpinner = pbkeylenSpinner;
    this.pbkeylenWrapper = pbkeylenWrapper;
    this.preview = preview;
    this.previewHint = previewHint;
    this.retransmitalgoLabel = retransmitalgoLabel;
    this.retransmitalgoSpinner = retransmitalgoSpinner;
    this.retransmitalgoWrapper = retransmitalgoWrapper;
    this.ristTutorialLink = ristTutorialLink;
    this.ristprofileHint = ristprofileHint;
    this.ristprofileLabel = ristprofileLabel;
    this.ristprofileSpinner = ristprofileSpinner;
    this.ristprofileWrapper = ristprofileWrapper;
    this.saveButton = saveButton;
    this.srtModeHint = srtModeHint;
    this.srtModeLabel = srtModeLabel;
    this.srtModeSpinner = srtModeSpinner;
    this.srtModeWrapper = srtModeWrapper;
    this.streamidWrapper = streamidWrapper;
    this.tutorialLink = tutorialLink;
    this.urlWrapper = urlWrapper;
    this.usernameWrapper = usernameWrapper;
    this.vendorIdHint = vendorIdHint;
    this.wizardHint = wizardHint;
    this.wizardHintTalkback = wizardHintTalkback;
  }

  /**
   * Required by ViewBinding. The return type is narrowed from View to FrameLayout, so callers get
   * the concrete root type without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the reference saved at construction; repeated calls give the same object and perform
    // no lookup.
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing. Without a parent, LayoutInflater ignores the
   * layout_* attributes on the layout's root element. To display the result, the caller must add
   * getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false still lets LayoutInflater build layout params for
   * the root from that parent. When attachToParent is true, parent must be non-null, because
   * addView is then called on it directly.
   */
  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attachToRoot false, so LayoutInflater returns the layout's own root rather
    // than parent. bind needs that root, and attaching is done separately below.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    // Attaching happens before bind. If bind then throws for a missing view, the inflated tree
    // stays added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also serves roots inflated elsewhere, such as an activity's content view. Every lookup must
   * succeed: the first miss ends in a NullPointerException naming the resource. A root that is not
   * a FrameLayout gives ClassCastException, once the lookups that come before the root cast have
   * passed.
   */
  @NonNull
  public static WizardBinding bind(@NonNull View rootView) {
    // Holds the resource ID of the lookup in progress. It is declared outside the labeled block so
    // the code after the block can still read it when reporting which view was missing.
    int id;
    // The labeled block gives a single failure exit. Any break jumps past the return to the error
    // path, and the only other way out of the block is the return at its end.
    missingId: {
      id = R.id.buffering;
      // findChildViewById is generic, so its result is cast to AppCompatEditText at this
      // assignment. A view with this ID but an incompatible class throws ClassCastException here,
      // while an absent view gives null.
      AppCompatEditText buffering = ViewBindings.findChildViewById(rootView, id);
      // Null means no view under rootView carries this ID. The break leaves id set to
      // R.id.buffering, which the code after the block reports.
      if (buffering == null) {
        break missingId;
      }

      id = R.id.buffering_wrapper;
      TextInputLayout bufferingWrapper = ViewBindings.findChildViewById(rootView, id);
      if (bufferingWrapper == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cdn_label;
      AppCompatTextView cdnLabel = ViewBindings.findChildViewById(rootView, id);
      if (cdnLabel == null) {
        break missingId;
      }

      id = R.id.cdn_spinner;
      AppCompatSpinner cdnSpinner = ViewBindings.findChildViewById(rootView, id);
      if (cdnSpinner == null) {
        break missingId;
      }

      id = R.id.cdn_wrapper;
      RelativeLayout cdnWrapper = ViewBindings.findChildViewById(rootView, id);
      if (cdnWrapper == null) {
        break missingId;
      }

      id = R.id.conn_latency;
      AppCompatEditText connLatency = ViewBindings.findChildViewById(rootView, id);
      if (connLatency == null) {
        break missingId;
      }

      id = R.id.conn_maxbw;
      AppCompatEditText connMaxbw = ViewBindings.findChildViewById(rootView, id);
      if (connMaxbw == null) {
        break missingId;
      }

      id = R.id.conn_name;
      AppCompatEditText connName = ViewBindings.findChildViewById(rootView, id);
      if (connName == null) {
        break missingId;
      }

      id = R.id.conn_passphrase;
      AppCompatEditText connPassphrase = ViewBindings.findChildViewById(rootView, id);
      if (connPassphrase == null) {
        break missingId;
      }

      id = R.id.conn_password;
      AppCompatEditText connPassword = ViewBindings.findChildViewById(rootView, id);
      if (connPassword == null) {
        break missingId;
      }

      id = R.id.conn_streamid;
      AppCompatEditText connStreamid = ViewBindings.findChildViewById(rootView, id);
      if (connStreamid == null) {
        break missingId;
      }

      id = R.id.conn_uri;
      AppCompatEditText connUri = ViewBindings.findChildViewById(rootView, id);
      if (connUri == null) {
        break missingId;
      }

      id = R.id.conn_username;
      AppCompatEditText connUsername = ViewBindings.findChildViewById(rootView, id);
      if (connUsername == null) {
        break missingId;
      }

      id = R.id.dialog_buttons_wrapper;
      LinearLayout dialogButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (dialogButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.discovery;
      AppCompatEditText discovery = ViewBindings.findChildViewById(rootView, id);
      if (discovery == null) {
        break missingId;
      }

      id = R.id.discovery_wrapper;
      TextInputLayout discoveryWrapper = ViewBindings.findChildViewById(rootView, id);
      if (discoveryWrapper == null) {
        break missingId;
      }

      id = R.id.docs_link;
      AppCompatTextView docsLink = ViewBindings.findChildViewById(rootView, id);
      if (docsLink == null) {
        break missingId;
      }

      // The root becomes frameContainer without a lookup. This cast sits among the ID lookups, so
      // it runs only after the views from buffering through docs_link were found, and it throws
      // ClassCastException if the root is not a FrameLayout.
      FrameLayout frameContainer = (FrameLayout) rootView;

      // Lookups continue in the same pattern. Their order only decides which ID is reported when
      // several are absent: if both ip_list and json are missing, the message names ip_list,
      // because it is tried first.
      id = R.id.ip_list;
      MaterialTextView ipList = ViewBindings.findChildViewById(rootView, id);
      if (ipList == null) {
        break missingId;
      }

      id = R.id.json;
      AppCompatEditText json = ViewBindings.findChildViewById(rootView, id);
      if (json == null) {
        break missingId;
      }

      id = R.id.json_wrapper;
      TextInputLayout jsonWrapper = ViewBindings.findChildViewById(rootView, id);
      if (jsonWrapper == null) {
        break missingId;
      }

      id = R.id.latency_hint;
      MaterialTextView latencyHint = ViewBindings.findChildViewById(rootView, id);
      if (latencyHint == null) {
        break missingId;
      }

      id = R.id.latency_wrapper;
      TextInputLayout latencyWrapper = ViewBindings.findChildViewById(rootView, id);
      if (latencyWrapper == null) {
        break missingId;
      }

      id = R.id.links_wrapper;
      LinearLayout linksWrapper = ViewBindings.findChildViewById(rootView, id);
      if (linksWrapper == null) {
        break missingId;
      }

      id = R.id.maxbw_hint;
      MaterialTextView maxbwHint = ViewBindings.findChildViewById(rootView, id);
      if (maxbwHint == null) {
        break missingId;
      }

      id = R.id.maxbw_wrapper;
      TextInputLayout maxbwWrapper = ViewBindings.findChildViewById(rootView, id);
      if (maxbwWrapper == null) {
        break missingId;
      }

      id = R.id.metadata;
      AppCompatEditText metadata = ViewBindings.findChildViewById(rootView, id);
      if (metadata == null) {
        break missingId;
      }

      id = R.id.metadata_wrapper;
      TextInputLayout metadataWrapper = ViewBindings.findChildViewById(rootView, id);
      if (metadataWrapper == null) {
        break missingId;
      }

      id = R.id.mode_label;
      AppCompatTextView modeLabel = ViewBindings.findChildViewById(rootView, id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.mode_spinner;
      AppCompatSpinner modeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (modeSpinner == null) {
        break missingId;
      }

      id = R.id.mode_wrapper;
      RelativeLayout modeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (modeWrapper == null) {
        break missingId;
      }

      id = R.id.name_wrapper;
      TextInputLayout nameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (nameWrapper == null) {
        break missingId;
      }

      id = R.id.passphrase_wrapper;
      TextInputLayout passphraseWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passphraseWrapper == null) {
        break missingId;
      }

      id = R.id.password_wrapper;
      TextInputLayout passwordWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passwordWrapper == null) {
        break missingId;
      }

      id = R.id.pbkeylen_label;
      AppCompatTextView pbkeylenLabel = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenLabel == null) {
        break missingId;
      }

      id = R.id.pbkeylen_spinner;
      AppCompatSpinner pbkeylenSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenSpinner == null) {
        break missingId;
      }

      id = R.id.pbkeylen_wrapper;
      RelativeLayout pbkeylenWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pbkeylenWrapper == null) {
        break missingId;
      }

      id = R.id.preview;
      SwitchMaterial preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_hint;
      MaterialTextView previewHint = ViewBindings.findChildViewById(rootView, id);
      if (previewHint == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_label;
      AppCompatTextView retransmitalgoLabel = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoLabel == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_spinner;
      AppCompatSpinner retransmitalgoSpinner = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoSpinner == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_wrapper;
      RelativeLayout retransmitalgoWrapper = ViewBindings.findChildViewById(rootView, id);
      if (retransmitalgoWrapper == null) {
        break missingId;
      }

      id = R.id.rist_tutorial_link;
      AppCompatTextView ristTutorialLink = ViewBindings.findChildViewById(rootView, id);
      if (ristTutorialLink == null) {
        break missingId;
      }

      id = R.id.ristprofile_hint;
      MaterialTextView ristprofileHint = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileHint == null) {
        break missingId;
      }

      id = R.id.ristprofile_label;
      AppCompatTextView ristprofileLabel = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileLabel == null) {
        break missingId;
      }

      id = R.id.ristprofile_spinner;
      AppCompatSpinner ristprofileSpinner = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileSpinner == null) {
        break missingId;
      }

      id = R.id.ristprofile_wrapper;
      RelativeLayout ristprofileWrapper = ViewBindings.findChildViewById(rootView, id);
      if (ristprofileWrapper == null) {
        break missingId;
      }

      id = R.id.save_button;
      AppCompatButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.srt_mode_hint;
      MaterialTextView srtModeHint = ViewBindings.findChildViewById(rootView, id);
      if (srtModeHint == null) {
        break missingId;
      }

      id = R.id.srt_mode_label;
      AppCompatTextView srtModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (srtModeLabel == null) {
        break missingId;
      }

      id = R.id.srt_mode_spinner;
      AppCompatSpinner srtModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (srtModeSpinner == null) {
        break missingId;
      }

      id = R.id.srt_mode_wrapper;
      RelativeLayout srtModeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (srtModeWrapper == null) {
        break missingId;
      }

      id = R.id.streamid_wrapper;
      TextInputLayout streamidWrapper = ViewBindings.findChildViewById(rootView, id);
      if (streamidWrapper == null) {
        break missingId;
      }

      id = R.id.tutorial_link;
      AppCompatTextView tutorialLink = ViewBindings.findChildViewById(rootView, id);
      if (tutorialLink == null) {
        break missingId;
      }

      id = R.id.url_wrapper;
      TextInputLayout urlWrapper = ViewBindings.findChildViewById(rootView, id);
      if (urlWrapper == null) {
        break missingId;
      }

      id = R.id.username_wrapper;
      TextInputLayout usernameWrapper = ViewBindings.findChildViewById(rootView, id);
      if (usernameWrapper == null) {
        break missingId;
      }

      id = R.id.vendor_id_hint;
      MaterialTextView vendorIdHint = ViewBindings.findChildViewById(rootView, id);
      if (vendorIdHint == null) {
        break missingId;
      }

      id = R.id.wizard_hint;
      MaterialTextView wizardHint = ViewBindings.findChildViewById(rootView, id);
      if (wizardHint == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means all 59 lookups returned non-null views.
      id = R.id.wizard_hint_talkback;
      MaterialTextView wizardHintTalkback = ViewBindings.findChildViewById(rootView, id);
      if (wizardHintTalkback == null) {
        break missingId;
      }

      // The root is cast again here for the constructor's rootView argument, so rootView and
      // frameContainer refer to the same FrameLayout.
      return new WizardBinding((FrameLayout) rootView, buffering, bufferingWrapper, cancelButton,
          cdnLabel, cdnSpinner, cdnWrapper, connLatency, connMaxbw, connName, connPassphrase,
          connPassword, connStreamid, connUri, connUsername, dialogButtonsWrapper, discovery,
          discoveryWrapper, docsLink, frameContainer, ipList, json, jsonWrapper, latencyHint,
          latencyWrapper, linksWrapper, maxbwHint, maxbwWrapper, metadata, metadataWrapper,
          modeLabel, modeSpinner, modeWrapper, nameWrapper, passphraseWrapper, passwordWrapper,
          pbkeylenLabel, pbkeylenSpinner, pbkeylenWrapper, preview, previewHint, retransmitalgoLabel,
          retransmitalgoSpinner, retransmitalgoWrapper, ristTutorialLink, ristprofileHint,
          ristprofileLabel, ristprofileSpinner, ristprofileWrapper, saveButton, srtModeHint,
          srtModeLabel, srtModeSpinner, srtModeWrapper, streamidWrapper, tutorialLink, urlWrapper,
          usernameWrapper, vendorIdHint, wizardHint, wizardHintTalkback);
    }
    // Here id holds the first lookup that came back null, because every step stores its ID before
    // searching. getResourceName gives the qualified form, for example
    // "com.dorsara.streamer:id/buffering" for a missing buffering view.
    String missingId = rootView.getResources().getResourceName(id);
    // String.concat joins the fixed prefix with the resource name. The throw leaves bind without
    // building a binding object, so no caller ever receives one with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
