/*
 * Builds the help-and-support settings screen from the prefs_support XML and attaches a click
 * handler to each of its five entries. Two entries open links through openLink, one calls
 * sendCameraInfo, one shows an about dialog, and one resets the app after the user confirms. The
 * reset clears the default shared preferences and marks every active connection, incoming
 * connection, image layer and web layer row in ObjectBox as inactive. It then calls quitApp.
 * Dialogs go through showDialog, and the context comes from getCtx, both inherited from
 * PreferenceFragmentBase.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dorsara.streamer.Connection;
import com.dorsara.streamer.Connection_;
import com.dorsara.streamer.ImageLayerConfig;
import com.dorsara.streamer.ImageLayerConfig_;
import com.dorsara.streamer.IncomingConnection;
import com.dorsara.streamer.IncomingConnection_;
import com.dorsara.streamer.ObjectBox;
import com.dorsara.streamer.R;
import com.dorsara.streamer.WebLayerConfig;
import com.dorsara.streamer.WebLayerConfig_;

import io.objectbox.Box;

import java.util.List;

public final class PreferenceFragmentSupport extends PreferenceFragmentBase {
    @Override
    protected int getTitleRes() {
        return R.string.pref_fragment_header_help_and_support;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_support, rootKey);


        Preference docsPref = findPreference(getString(R.string.docs_key));
        Preference faqPref = findPreference(getString(R.string.faq_key));
        Preference logsPref = findPreference(getString(R.string.send_diagnostics_key));
        Preference resetAppPref = findPreference(getString(R.string.reset_app_settings_key));
        Preference aboutPref = findPreference(getString(R.string.about_us_key));

        // If any of the five preferences is missing from the inflated XML, the method returns
        // before attaching any listener, so every entry on the screen stays inert.
        if (docsPref == null || faqPref == null || logsPref == null || aboutPref == null || resetAppPref == null) {
            return;
        }

        docsPref.setOnPreferenceClickListener(pref -> {
            openLink(R.string.docs_link);
            // Returning true tells the preference framework that the click was handled.
            return true;
        });

        faqPref.setOnPreferenceClickListener(pref -> {
            openLink(R.string.faq_link);
            return true;
        });

        logsPref.setOnPreferenceClickListener(pref -> {
            sendCameraInfo();
            return true;
        });

        resetAppPref.setOnPreferenceClickListener(pref -> {
            Context ctx = getCtx();
            // Nothing is reset until the user taps OK; Cancel or dismissing the dialog leaves all
            // settings as they were.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.reset_app_settings)
                    .setMessage(R.string.reset_app_settings_info)
                    .setPositiveButton(android.R.string.ok, (dlg, item) -> {
                        // commit writes synchronously, unlike apply, so the cleared preferences
                        // are stored before quitApp ends the activity.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();

                        // Rows are not deleted: each active row is loaded, its active flag is set
                        // to false, and the whole list is written back with one put, so saved
                        // entries remain but none is enabled after the reset.
                        Box<Connection> connectionBox = ObjectBox.get().boxFor(Connection.class);
                        List<Connection> connections = connectionBox.query().equal(Connection_.active, true).build().find();
                        for (Connection connection : connections) {
                            connection.active = false;
                        }
                        connectionBox.put(connections);

                        // The same deactivate-and-put pattern repeats for incoming connections,
                        // image layers and web layers.
                        Box<IncomingConnection> incomingConnectionBox = ObjectBox.get().boxFor(IncomingConnection.class);
                        List<IncomingConnection> incomingConnections = incomingConnectionBox.query().equal(IncomingConnection_.active, true).build().find();
                        for (IncomingConnection connection : incomingConnections) {
                            connection.active = false;
                        }
                        incomingConnectionBox.put(incomingConnections);

                        Box<ImageLayerConfig> imageConfigBox = ObjectBox.get().boxFor(ImageLayerConfig.class);
                        List<ImageLayerConfig> imageLayerConfigs = imageConfigBox.query().equal(ImageLayerConfig_.active, true).build().find();
                        for (ImageLayerConfig config : imageLayerConfigs) {
                            config.active = false;
                        }
                        imageConfigBox.put(imageLayerConfigs);

                        Box<WebLayerConfig> webConfigBox = ObjectBox.get().boxFor(WebLayerConfig.class);
                        List<WebLayerConfig> webLayerConfigs = webConfigBox.query().equal(WebLayerConfig_.active, true).build().find();

                        for (WebLayerConfig config: webLayerConfigs) {
                            config.active = false;
                        }
                        webConfigBox.put(webLayerConfigs);

                        // quitApp runs only after all four boxes have been written back.
                        quitApp();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
            ;
            showDialog(builder);
            return true;
        });

        aboutPref.setOnPreferenceClickListener(pref -> {
            showAboutDialog();
            return true;
        });
    }

    private void showAboutDialog() {
        Context ctx = getCtx();
        // The context is null when the fragment is not attached, and the about dialog is then
        // skipped.
        if (ctx == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because the dialog builder attaches the view
        // through setView.
        View alertLayout = inflater.inflate(R.layout.about_us, null);

        TextView textView = alertLayout.findViewById(R.id.version);
        textView.setText(getString(
                R.string.version,
                "1.1.33",
                284
        ));

        TextView promo = alertLayout.findViewById(R.id.promo);
        // LinkMovementMethod makes links inside the promo text respond to taps; without it they
        // would render but do nothing.
        promo.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setView(alertLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
        ;
        showDialog(alert);
    }
}
