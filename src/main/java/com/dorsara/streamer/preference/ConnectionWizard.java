/*
 * Activity for creating one streaming connection, outgoing or incoming, from a URL plus
 * protocol-specific settings, and storing it with ObjectBox. Spinner listeners copy each choice
 * into a field by indexing a parallel array. Text watchers on the URL and JSON fields redraw which
 * option groups are visible, mostly through showSupportedOptions. onCreate reads the intent extras
 * to pick the incoming or NDI layout, loads device IPs on a background thread and may prefill the
 * URL from the clipboard. onSaveClick parses the URL and runs checks per scheme; the first failed
 * check shows a toast and an inline error and stops, while success saves the connection and
 * finishes the activity.
 */
package com.dorsara.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.libcommon.PlatformUtils;
import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.ConnectionHelper;
import com.dorsara.streamer.Formatter;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.databinding.WizardBinding;

import io.objectbox.Box;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Fields below hold the current spinner selections, which onSaveClick reads rather than querying
 * the spinners.
 */
public class ConnectionWizard extends AppCompatActivity {
    /**
     * Boolean intent extra; when true the connection is built and stored as an IncomingConnection,
     * and outgoing-only fields are hidden.
     */
    public static final String INCOMING_CONNECTION = "incoming_connection";
    /**
     * Boolean intent extra; when true the URL field is hidden and prefilled, and the NDI-only
     * fields are shown.
     */
    public static final String NDI_SOURCE = "ndi_source";
    protected static final String TAG = "ConnectionWizard";
    /**
     * The listener indexes this array by spinner position, so its order must match
     * R.array.cdn_entries; the chosen value's ordinal becomes connection.auth for RTMP.
     */
    protected static final Streamer.Auth[] mCdnArray = {
            Streamer.Auth.DEFAULT,
            Streamer.Auth.RTMP,
            Streamer.Auth.AKAMAI,
            Streamer.Auth.LLNW,
            Streamer.Auth.PERISCOPE,
    };
    /**
     * Indexed by position of R.array.mode_entries; the ordinal is saved as connection.mode for
     * outgoing connections only.
     */
    protected static final Streamer.Mode[] mModeArray = {
            Streamer.Mode.AUDIO_VIDEO,
            Streamer.Mode.VIDEO_ONLY,
            Streamer.Mode.AUDIO_ONLY
    };
    /**
     * Indexed by position of R.array.pbkeylen_entries; the selected value is copied unchanged into
     * connection.pbkeylen for SRT.
     */
    protected static final int[] mPbkeylenArray = {
            16,
            24,
            32
    };

    /**
     * onCreate selects position RistProfile.MAIN.ordinal(), so this order must line up with the
     * enum's order for MAIN to show as the default.
     */
    protected static final RistConfig.RistProfile[] mRistProfileArray = {
            RistConfig.RistProfile.SIMPLE,
            RistConfig.RistProfile.MAIN,
    };

    /**
     * Null until the background IP lookup posts its result; shareListenerIps passes whatever value
     * is here at click time.
     */
    protected String[] mIps;
    protected boolean isIncomingConnection;
    protected boolean isNdiSource;
    protected WizardBinding binding;
    protected Streamer.Auth mCdn = Streamer.Auth.DEFAULT;
    protected Streamer.Mode mMode = Streamer.Mode.AUDIO_VIDEO;
    /**
     * Read by showSupportedOptions to pick the SRT hint, so the SRT mode listener redraws the
     * options whenever it changes.
     */
    private int mSrtMode = SrtConfig.CALLER;
    private final int[] mSrtModeArray = {
            SrtConfig.CALLER,
            SrtConfig.LISTEN,
            SrtConfig.RENDEZVOUS,
    };

    protected int mPbkeylen = 16;
    /**
     * Values are stored as is in connection.retransmitalgo, position 0 giving 0 and position 1
     * giving 1.
     */
    private final int[] mRetransmitalgoArray = {
            0,
            1,
    };
    protected int mRetransmitalgo;
    protected RistConfig.RistProfile mRistProfile = RistConfig.RistProfile.MAIN;
    /**
     * The single toast currently shown; keeping it lets each new toast cancel the previous one
     * instead of queuing behind it.
     */
    protected Toast mToast;

    /**
     * Shared by the text fields and spinners in onCreate so the soft keyboard closes whenever one
     * of them loses focus.
     */
    protected final View.OnFocusChangeListener mFocusListener = (view, hasFocus) -> {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    };

    /**
     * No-op base so each anonymous listener below only overrides onItemSelected.
     */
    private static class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Do nothing.
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Do nothing.
        }
    }

    protected final AdapterView.OnItemSelectedListener mCdnSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ConnectionWizard.this.mCdn = mCdnArray[i];
        }
    };

    protected final AdapterView.OnItemSelectedListener mModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ConnectionWizard.this.mMode = mModeArray[i];
        }
    };

    /**
     * Unlike the other spinner listeners, this one redraws the option groups, because the SRT hint
     * and the IP list depend on the mode.
     */
    private final AdapterView.OnItemSelectedListener mSrtModeSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            mSrtMode = mSrtModeArray[i];
            if (binding.connUri.getText() == null) {
                return;
            }
            try {
                showSupportedOptions(Uri.parse(binding.connUri.getText().toString().trim()).getScheme());
            } catch (NullPointerException ignore) {
            }
        }
    };
    protected final AdapterView.OnItemSelectedListener mPbkeylenSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ConnectionWizard.this.mPbkeylen = mPbkeylenArray[i];
        }
    };

    protected final AdapterView.OnItemSelectedListener mRetransmitalgoListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            mRetransmitalgo = mRetransmitalgoArray[i];
        }
    };

    protected final AdapterView.OnItemSelectedListener mRistProfileSelectListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            mRistProfile = mRistProfileArray[i];
        }
    };

    /**
     * Adapts TextWatcher to one callback that gets the trimmed text after each edit; a
     * NullPointerException thrown by the callback is swallowed.
     */
    private static class FieldWatcher implements TextWatcher {
        private final OnTextChangedListener textChangedListener;

        /**
         * A class with an empty default rather than an interface, so callers override only what
         * they need.
         */
        static class OnTextChangedListener {
            public void afterTextChanged(String input) {
            }
        }

        FieldWatcher(OnTextChangedListener listener) {
            textChangedListener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Do nothing.
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                textChangedListener.afterTextChanged(editable.toString().trim());
            } catch (NullPointerException ignore) {
            }
        }
    }

    /**
     * Runs on every edit of the URL field, so the option groups follow the scheme as it is typed;
     * a text without a scheme gives showSupportedOptions a null scheme.
     */
    protected final FieldWatcher.OnTextChangedListener mUriChangeListener = new FieldWatcher.OnTextChangedListener() {
        @Override
        public void afterTextChanged(String uri) {
            // Enable the save button when any text is entered.
            binding.saveButton.setEnabled(!TextUtils.isEmpty(uri));
            showSupportedOptions(Uri.parse(uri).getScheme());
        }
    };

    /**
     * Discovery is offered only while the JSON field is empty, matching onSaveClick, which keeps
     * discovery only when no JSON was stored.
     */
    protected final FieldWatcher.OnTextChangedListener mJsonChangeListener = new FieldWatcher.OnTextChangedListener() {
        @Override
        public void afterTextChanged(String json) {
            binding.discoveryWrapper.setVisibility(
                    TextUtils.isEmpty(json)
                    ? View.VISIBLE
                    : View.GONE);
        }
    };

    protected void showToast(int textId) {
        Toast toast = Toast.makeText(
                this,
                textId,
                Toast.LENGTH_LONG);
        showToast(toast);
    }

    protected void showToast(String text) {
        Toast toast = Toast.makeText(
                this,
                text,
                Toast.LENGTH_LONG);
        showToast(toast);
    }

    /**
     * Does nothing once the activity is finishing; otherwise it cancels any earlier toast first so
     * that only the latest message stays on screen.
     */
    protected void showToast(Toast toast) {
        if (!isFinishing()) {
            dismissToast();
            mToast = toast;
            mToast.show();
        }
    }

    /**
     * Also called from onPause so a toast does not outlive the visible screen.
     */
    protected void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
    /**
     * Checks run in a fixed order, and every failure returns before anything is stored, so a
     * rejected form leaves the database unchanged; only a full pass reaches box.put and finish.
     */
    protected void onSaveClick() {
        // If any field's Editable is null the click is silently ignored, which lets later code
        // call getText().toString() without null checks.
        if (binding.connName.getText() == null) {
            return;
        }
        if (binding.connUri.getText() == null) {
            return;
        }
        if (binding.connUsername.getText() == null) {
            return;
        }
        if (binding.connPassword.getText() == null) {
            return;
        }
        if (binding.connPassphrase.getText() == null) {
            return;
        }
        if (binding.connLatency.getText() == null) {
            return;
        }
        if (binding.connMaxbw.getText() == null) {
            return;
        }
        if (binding.connStreamid.getText() == null) {
            return;
        }
        if (binding.buffering.getText() == null) {
            return;
        }

        // The incoming flag is passed so that parseUri can judge the URL for the kind of
        // connection being made; a null uri signals failure, and Formatter turns the result into
        // the message.
        UriResult uriResult = UriResult.parseUri(binding.connUri.getText().toString().trim(), isIncomingConnection);
        if (uriResult.uri == null) {
            String errorDescription = Formatter.getMessage(this, uriResult);
            showToast(errorDescription);
            binding.urlWrapper.setError(errorDescription);
            return;
        }
        // Clears an error left by an earlier failed attempt once the URL is accepted.
        binding.urlWrapper.setError(null);

        // SRT and RIST take no login, so the fields are emptied and stale text typed under another
        // scheme cannot be saved.
        if (uriResult.isSrt() || uriResult.isRist()) {
            binding.connUsername.setText("");
            binding.connPassword.setText("");
        }
        String username = binding.connUsername.getText().toString().trim();
        String password = binding.connPassword.getText().toString().trim();

        // RTMP rules: username and password must be both set or both empty; credentials require
        // CDN mode RTMP, LLNW or AKAMAI, and those modes require credentials. For example, "u"
        // with empty password fails need_login_pass, "u"/"p" under DEFAULT fails need_set_auth,
        // and both empty under LLNW fails need_login_pass.
        if (uriResult.isRtmp()) {
            if (username.isEmpty() != password.isEmpty()) {
                showToast(R.string.need_login_pass);
                binding.usernameWrapper.setError(getString(R.string.need_login_pass));
                return;
            }
            boolean authRequired =
                    (mCdn == Streamer.Auth.RTMP) ||
                            (mCdn == Streamer.Auth.LLNW) ||
                            (mCdn == Streamer.Auth.AKAMAI);
            if (!username.isEmpty() && !authRequired) {
                showToast(R.string.need_set_auth);
                binding.usernameWrapper.setError(getString(R.string.need_set_auth));
                return;
            }
            if (username.isEmpty() && authRequired) {
                showToast(R.string.need_login_pass);
                binding.usernameWrapper.setError(getString(R.string.need_login_pass));
                return;
            }
        }
        // Reached by every scheme, so an earlier RTMP error is cleared after switching to another
        // protocol.
        binding.usernameWrapper.setError(null);

        String connName = binding.connName.getText().toString().trim();
        // An empty name falls back to the URL's host; the field is read back so the stored name
        // matches what the form now shows.
        if (connName.isEmpty()) {
            binding.connName.setText(uriResult.host);
            connName = binding.connName.getText().toString();
        }
        Connection connection;

        // The helper decides the concrete type, and the instanceof check further down uses that
        // type to pick the box.
        if (isIncomingConnection) {
            connection = ConnectionHelper.newIncomingConnection(connName, uriResult.uri);
        } else {
            connection = ConnectionHelper.newConnection(connName, uriResult.uri);
        }

        // Empty credentials leave the connection's own defaults untouched.
        if (!username.isEmpty()) {
            connection.username = username;
        }

        if (!password.isEmpty()) {
            connection.password = password;
        }

        // Non-RTMP connections always get DEFAULT, whatever the hidden CDN spinner still holds.
        if (uriResult.isRtmp()) {
            connection.auth = mCdn.ordinal();
        } else {
            connection.auth = Streamer.Auth.DEFAULT.ordinal();
        }

        if (uriResult.isSrt()) {
            connection.srtMode = mSrtMode;
            connection.retransmitalgo = mRetransmitalgo;
            // An empty passphrase is allowed; otherwise the length must be 10 to 79 characters
            // inclusive, so 9 characters fails as too short, 10 passes and 80 fails as too long.
            String passphrase = binding.connPassphrase.getText().toString().trim();
            if (!passphrase.isEmpty()) {
                if (passphrase.length() < 10) {
                    showToast(R.string.passphrase_too_short);
                    binding.passphraseWrapper.setError(getString(R.string.passphrase_too_short));
                    return;
                }
                if (passphrase.length() > 79) {
                    showToast(R.string.passphrase_too_long);
                    binding.passphraseWrapper.setError(getString(R.string.passphrase_too_long));
                    return;
                }
                connection.passphrase = passphrase;
                binding.passphraseWrapper.setError(null);
            }
            // Saved even when no passphrase was given.
            connection.pbkeylen = mPbkeylen;

            // A non-numeric or negative value is ignored without a message, leaving the
            // connection's default latency; "abc" and "-1" both keep the default, "120" is stored.
            try {
                int connLatency = Integer.parseInt(binding.connLatency.getText().toString());
                if (connLatency >= 0) {
                    connection.latency = connLatency;
                }
            } catch (NumberFormatException ignore) {
            }

            // Same rule as latency: a blank, non-numeric or negative value keeps the default.
            try {
                int connMaxbw = Integer.parseInt(binding.connMaxbw.getText().toString());
                if (connMaxbw >= 0) {
                    connection.maxbw = connMaxbw;
                }
            } catch (NumberFormatException ignore) {
            }

            String streamid = binding.connStreamid.getText().toString().trim();
            if (!streamid.isEmpty()) {
                // Maximum length of the streamid is 512 characters.
                if (streamid.length() <= 512) {
                    connection.streamid = streamid;
                    binding.streamidWrapper.setError(null);
                } else {
                    showToast(R.string.streamid_too_long);
                    binding.streamidWrapper.setError(getString(R.string.streamid_too_long));
                    return;
                }
            }
        }
        // With the SIMPLE profile the port must be even, so 5000 passes and 5001 is rejected; with
        // MAIN any port passes this check.
        if (uriResult.isRist()) {
            connection.ristProfile = mRistProfile.ordinal();
            if (connection.ristProfile == RistConfig.RistProfile.SIMPLE.ordinal()) {
                if (uriResult.port % 2 != 0) {
                    showToast(R.string.need_even_port);
                    binding.urlWrapper.setError(getString(R.string.need_even_port));
                    return;
                }
            }
            // A secret query parameter requires aes-type as well; when the URI cannot be parsed
            // here the check is skipped and saving goes on.
            try {
                Map<String, List<String>> queryMap = Utils.splitQuery(new URI(uriResult.uri));
                if (queryMap.containsKey("secret") && !queryMap.containsKey("aes-type")) {
                    showToast(R.string.need_aes_type);
                    binding.urlWrapper.setError(getString(R.string.need_aes_type));
                    return;
                }
            } catch (URISyntaxException | UnsupportedEncodingException ignore) {
            }
        }
        // The JSON is only validated by building a JSONObject, which is then dropped; a syntax
        // error is shown on the field itself, without a toast.
        if (uriResult.isNdi()) {
            try {
                String json = binding.json.getText().toString().trim();
                if (!json.isEmpty()) {
                    new JSONObject(json);
                    connection.json = json;
                }
            } catch (JSONException e) {
                binding.json.setError(e.getLocalizedMessage()) ;
                return;
            }

            // Metadata must be well-formed XML, checked by parsing the UTF-8 bytes with a default
            // DocumentBuilder; the parsed document is discarded and parse errors appear on the
            // field.
            try {
                String metadata = binding.metadata.getText().toString().trim();
                if (!metadata.isEmpty()) {
                    DocumentBuilderFactory
                            .newInstance()
                            .newDocumentBuilder()
                            .parse(new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));

                    connection.metadata = metadata;
                }
            } catch (ParserConfigurationException | IOException | SAXException e) {
                binding.metadata.setError(e.getLocalizedMessage());
                return;
            }

            String discovery = binding.discovery.getText().toString().trim();
            if (!discovery.isEmpty()) {
                // Discovery is stored only without JSON, as the form offers it only then.
                if (TextUtils.isEmpty(connection.json)) {
                    connection.discovery = discovery;
                }
            }
            // The preview checkbox is stored only for NDI URLs.
            connection.preview = binding.preview.isChecked();
        }

        // The count is taken before put, so the first connection saved into an empty box becomes
        // active.
        if (connection instanceof IncomingConnection) {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            if (box.count() == 0) {
                connection.active = true;
            }
            IncomingConnection incomingConnection = (IncomingConnection) connection;
            // Unparsable input falls back to 500; values above 3000 are clamped to 3000.
            int buffering;
            try {
                buffering = Integer.parseInt(binding.buffering.getText().toString().trim());
            } catch (NullPointerException | NumberFormatException ignore) {
                buffering = 500;
            }
            // Ranges: below 100 is rejected; 100 to 499 is saved with a notice; 500 to 3000 is
            // saved unchanged; above 3000 is saved as 3000 with a notice. For example, 250 stays
            // 250 with a notice and 5000 becomes 3000.
            try {
                if (buffering < 100) {
                    showToast(R.string.wizard_buffering_100);
                    binding.bufferingWrapper.setError(getString(R.string.wizard_buffering_100));
                    return;
                } else if (buffering < 500) {
                    // The notice is stored in DataHolder instead of being shown here, since this
                    // activity finishes right after saving.
                    DataHolder.getInstance().postWizardNotice = getString(R.string.buffering_100_500);
                } else if (buffering > 3000) {
                    buffering = 3000;
                    DataHolder.getInstance().postWizardNotice = getString(R.string.buffering_3000);
                }
            } catch (NullPointerException ignore) {
            }
            incomingConnection.buffering = buffering;
            box.put(incomingConnection);
        } else {
            Box<Connection> box = ObjectBox.get().boxFor(Connection.class);
            if (box.count() == 0) {
                connection.active = true;
            }
            // Stream mode applies only to outgoing connections; the mode spinner is hidden in
            // incoming mode.
            connection.mode = mMode.ordinal();
            box.put(connection);
        }
        // Reached only after a successful put, so closing the screen also confirms the save.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        binding = WizardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The IP lookup runs off the main thread and its result is posted back to the main looper,
        // because views may only be touched there; the list shows the first address.
        new Thread(() -> {
            String[] deviceIps = Utils.getDeviceIps(ConnectionWizard.this);
            new Handler(Looper.getMainLooper()).post(() -> {
                mIps = deviceIps;
                binding.ipList.setText(mIps[0]);
            });
        }).start();

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        isIncomingConnection = getIntent().getBooleanExtra(INCOMING_CONNECTION, false);
        isNdiSource = getIntent().getBooleanExtra(NDI_SOURCE, false);
        // These setText calls run before the URL watcher is attached, so the save button must be
        // enabled here by hand and the watcher does not redraw the options.
        if (isNdiSource) {
            binding.wizardHintTalkback.setText(R.string.wizard_hint_ndi_demo);
            binding.wizardHintTalkback.setMovementMethod(LinkMovementMethod.getInstance());
            binding.urlWrapper.setVisibility(View.GONE);
            binding.docsLink.setVisibility(View.GONE);
            binding.tutorialLink.setVisibility(View.GONE);
            binding.connName.setText(PlatformUtils.getDeviceName(this));
            binding.connUri.setText(getString(R.string.ndi_url));
            binding.saveButton.setEnabled(true);
        }
        // NDI-only fields follow the NDI flag; the incoming branch below may then override the
        // talkback hint.
        int visibility = isNdiSource
                ? View.VISIBLE
                : View.GONE;
        binding.wizardHintTalkback.setVisibility(visibility);
        binding.discoveryWrapper.setVisibility(visibility);
        binding.preview.setVisibility(visibility);
        binding.previewHint.setVisibility(visibility);
        binding.jsonWrapper.setVisibility(visibility);
        binding.metadataWrapper.setVisibility(visibility);
        binding.vendorIdHint.setVisibility(visibility);

        // Incoming mode hides the outgoing-only groups once here; showSupportedOptions then leaves
        // those groups alone while this flag is set.
        if (isIncomingConnection) {
            setTitle(R.string.pref_activity_header_incoming_connection_wizard);
            binding.wizardHintTalkback.setVisibility(View.VISIBLE);
            binding.modeWrapper.setVisibility(View.GONE);
            binding.cdnWrapper.setVisibility(View.GONE);
            binding.usernameWrapper.setVisibility(View.GONE);
            binding.passwordWrapper.setVisibility(View.GONE);
            binding.ristprofileWrapper.setVisibility(View.GONE);
            binding.srtModeLabel.setText(R.string.srt_mode_talkback);
            binding.docsLink.setText(R.string.visit_talkback_page);
            binding.tutorialLink.setVisibility(View.GONE);
            binding.bufferingWrapper.setVisibility(View.VISIBLE);
        }

        binding.saveButton.setOnClickListener(v -> onSaveClick());

        binding.cancelButton.setOnClickListener(v -> finish());

        binding.ristTutorialLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.docsLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.tutorialLink.setMovementMethod(LinkMovementMethod.getInstance());

        binding.connName.setOnFocusChangeListener(mFocusListener);
        binding.connUri.setOnFocusChangeListener(mFocusListener);
        binding.modeSpinner.setOnFocusChangeListener(mFocusListener);
        binding.cdnSpinner.setOnFocusChangeListener(mFocusListener);
        binding.connUsername.setOnFocusChangeListener(mFocusListener);
        binding.connPassword.setOnFocusChangeListener(mFocusListener);
        binding.connPassphrase.setOnFocusChangeListener(mFocusListener);
        binding.pbkeylenSpinner.setOnFocusChangeListener(mFocusListener);
        binding.connLatency.setOnFocusChangeListener(mFocusListener);
        binding.connMaxbw.setOnFocusChangeListener(mFocusListener);
        binding.connStreamid.setOnFocusChangeListener(mFocusListener);
        binding.ristprofileSpinner.setOnFocusChangeListener(mFocusListener);
        // Each spinner's positions index the matching array above, so resource entries and arrays
        // must have the same length and order.
        setupSpinner(binding.cdnSpinner, R.array.cdn_entries, mCdnSelectListener);
        setupSpinner(binding.modeSpinner, R.array.mode_entries, mModeSelectListener);
        setupSpinner(binding.srtModeSpinner, R.array.srt_mode_entries, mSrtModeSelectListener);
        setupSpinner(binding.retransmitalgoSpinner, R.array.retransmitalgo_entries, mRetransmitalgoListener);
        setupSpinner(binding.pbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);
        setupSpinner(binding.ristprofileSpinner, R.array.rist_profile_entries, mRistProfileSelectListener);
        binding.ristprofileSpinner.setSelection(RistConfig.RistProfile.MAIN.ordinal());
        // Watchers are attached only after the NDI prefill, so that prefill does not trigger them.
        binding.connUri.addTextChangedListener(new FieldWatcher(mUriChangeListener));
        binding.json.addTextChangedListener(new FieldWatcher(mJsonChangeListener));
        binding.ipList.setOnClickListener(view -> shareListenerIps());
        // An NDI source keeps its prefilled URL, which its hidden field could not show replaced.
        if (!isNdiSource) {
            // Runs after the URL watcher is attached, so a pasted URL enables the save button and
            // shows its protocol options.
            maybePasteUrl();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handles the action bar's up arrow the same way as the back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Binds the string array to the spinner; the listener receives positions in that array's
     * order.
     */
    protected void setupSpinner(Spinner spinner, int arrayId, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                arrayId,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissToast();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the option groups that the given scheme uses; the CDN, login and RIST groups are
     * changed only for outgoing connections, and retransmitalgo is shown only for outgoing SRT.
     */
    protected void showSupportedOptions(String scheme) {
        boolean isRtmp = UriResult.isRtmp(scheme);
        boolean isRtsp = UriResult.isRtsp(scheme);
        boolean isSrt = UriResult.isSrt(scheme);
        boolean isRist = UriResult.isRist(scheme);
        if (!isIncomingConnection) {
            binding.cdnWrapper.setVisibility(isRtmp ? View.VISIBLE : View.GONE);
            binding.usernameWrapper.setVisibility(isRtmp || isRtsp ? View.VISIBLE : View.GONE);
            binding.passwordWrapper.setVisibility(isRtmp || isRtsp ? View.VISIBLE : View.GONE);
            binding.ristprofileWrapper.setVisibility(isRist ? View.VISIBLE : View.GONE);
            binding.ristTutorialLink.setVisibility(isRist ? View.VISIBLE : View.GONE);
        }
        binding.srtModeWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.latencyWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.streamidWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.passphraseWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.pbkeylenWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.maxbwWrapper.setVisibility(isSrt ? View.VISIBLE : View.GONE);
        binding.retransmitalgoWrapper.setVisibility(isSrt && !isIncomingConnection ? View.VISIBLE : View.GONE);

        // A supported scheme shows its own hint, or none when no hint is defined for it (RTSP, for
        // example); an unsupported scheme shows the generic hint.
        if (UriResult.isSupported(scheme, isIncomingConnection)) {
            int hintId = 0;
            if (isRtmp) {
                hintId = R.string.wizard_hint_rtmp_url;
            } else if (isRist) {
                hintId = R.string.wizard_hint_rist_url;
            } else if (isSrt) {
                hintId = R.string.wizard_hint_srt;
            }
            if (hintId > 0) {
                binding.wizardHint.setText(hintId);
                binding.wizardHint.setVisibility(View.VISIBLE);
            } else {
                binding.wizardHint.setVisibility(View.GONE);
            }
        } else {
            binding.wizardHint.setText(R.string.wizard_hint);
            binding.wizardHint.setVisibility(View.VISIBLE);
        }
        // Only SRT listener mode shows the device IP list, since a caller needs this device's
        // address; rendezvous gets a hint worded for incoming or outgoing.
        if (isSrt) {
            switch (mSrtMode) {
                case SrtConfig.LISTEN:
                    binding.srtModeHint.setText(R.string.wizard_hint_listener);
                    binding.srtModeHint.setVisibility(View.VISIBLE);
                    binding.ipList.setVisibility(View.VISIBLE);
                    break;
                case SrtConfig.RENDEZVOUS:
                    binding.srtModeHint.setText(isIncomingConnection
                            ? R.string.wizard_hint_rendezvous_talckback
                            : R.string.wizard_hint_rendezvous);
                    binding.srtModeHint.setVisibility(View.VISIBLE);
                    binding.ipList.setVisibility(View.GONE);
                    break;
                default:
                    binding.srtModeHint.setVisibility(View.GONE);
                    binding.ipList.setVisibility(View.GONE);
                    break;
            }
        } else {
            binding.srtModeHint.setVisibility(View.GONE);
            binding.ipList.setVisibility(View.GONE);
        }
    }

    protected void maybePasteUrl() {
        String url = null;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            // Try interpret the data as a uri
            Uri uri = item.getUri();
            if (uri != null && uri.getScheme() != null && UriResult.isSupported(uri.getScheme(), isIncomingConnection)) {
                url = uri.toString();
            } else {
                // Try interpret the data as text.
                CharSequence sequence = item.getText();
                if (sequence != null) {
                    String text = sequence.toString().trim();
                    String[] words = text.split("\\s+");
                    if (words.length > 0 && UriResult.isSupported(Uri.parse(words[0]).getScheme(), isIncomingConnection)) {
                        url = words[0];
                    }
                }
            }
        }
        // An unsupported or empty clipboard leaves the URL field untouched.
        if (url != null) {
            binding.connUri.setText(url);
        }
    }

    /**
     * Opens the system chooser with the device IPs and URL; nothing happens when the helper
     * returns no intent.
     */
    private void shareListenerIps() {
        // Share the device IPs together with the entered URL.
        if (binding.connUri.getText() == null) return;
        Intent shareIntent = Utils.getShareDeviceIpsIntent(this, mIps, binding.connUri.getText().toString().trim(), isIncomingConnection);
        if (shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent, null));
        }
    }
}
