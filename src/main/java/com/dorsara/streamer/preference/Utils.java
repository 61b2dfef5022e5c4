/*
 * Static helpers for the settings screens: they list the device's network addresses and turn them
 * into SRT listener links inside a share intent, parse URL query strings, cap how many checkboxes
 * in a preference group can be ticked, and open the image layer editor. They also fill the AVC and
 * HEVC profile and bitrate-mode lists from the selected encoder's capabilities, and build camera
 * names and a custom-resolution hint. getDeviceIps returns an array with a summary in slot 0 and
 * raw addresses after it; getShareDeviceIpsIntent reads that array from slot 1 on.
 * initProfilesList and initBitrateModeList fill both lists first, then restore the saved values
 * from the default SharedPreferences and show only the list whose mime type matches.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.dorsara.libcommon.CameraInfo;
import com.dorsara.libcommon.MediaCodecUtils;
import com.dorsara.libcommon.UriResult;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.R;
import com.dorsara.streamer.settingsutils.CameraSettings;
import com.dorsara.streamer.settingsutils.MediaFileSettings;
import com.dorsara.streamer.settingsutils.VideoEncoderSettings;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Utils {
    private static final String TAG = "SettingsUtils";

    /**
     * Walks every non-loopback interface and keeps each address's getHostAddress text, IPv4 and
     * IPv6 alike. Slot 0 gets R.string.ip_addresses formatted with all addresses joined by
     * newlines, and slots 1..n hold the addresses themselves. If enumeration throws or returns
     * null, the result is a one-element array whose summary is formatted with an empty string.
     */
    static String[] getDeviceIps(final Context ctx) {

        final StringBuilder sb = new StringBuilder();
        String[] ips = null;

        try {
            Enumeration<NetworkInterface> netInfo = NetworkInterface.getNetworkInterfaces();
            if (netInfo != null) {

                List<String> addresses = new ArrayList<String>();

                for (NetworkInterface ni : Collections.list(netInfo)) {
                    if (ni.isLoopback()) continue;
                    Enumeration<InetAddress> addr = ni.getInetAddresses();
                    if (addr == null) continue;
                    for (InetAddress address: Collections.list(addr)) {
                        String name = address.getHostAddress();
                        addresses.add(name);
                    }
                }

                // Slot 0 is reserved for the summary line, addresses follow
                ips = new String[addresses.size() + 1];
                int idx = 0;
                for (String ip : addresses) {
                    sb.append(ip).append("\n");
                    // Pre-increment puts the first address at index 1, so addresses [a, b] give
                    // ips = [summary, a, b].
                    ips[++idx] = ip;
                }

                // Drops the trailing newline, but only when at least one address was appended.
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }

            }
        } catch (SocketException | NullPointerException e) {
        }

        // Reached when no array was built, either because of a caught exception or a null
        // interface enumeration, so slot 0 always exists for the summary.
        if (ips == null) {
            ips = new String[1];
        }
        ips[0] = ctx.getString(R.string.ip_addresses, sb.toString());

        return  ips;
    }

    /**
     * Needs at least one address after the summary slot and a positive port from the parsed URI;
     * otherwise returns null. Each address becomes one srt URI line, and the share intent is built
     * only if at least one line survives.
     */
    static Intent getShareDeviceIpsIntent(final Context ctx, final String[] ips, final String inputUri, final boolean talkback) {
        UriResult uri = UriResult.parseUri(inputUri, talkback);
        if ((ips != null) && (ips.length > 1) && (uri.port > 0)) {
            StringBuilder buf = new StringBuilder();
            for (int idx = 1; idx < ips.length; idx++) {
                try {
                    URI builtUri = new URI("srt", null, ips[idx], uri.port, null, null, null);
                    buf.append(builtUri.toString()).append("\n");
                }
                catch (URISyntaxException e) {
                    /* ignore */
                }
            }

            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(talkback ? R.string.listener_ips_talkback_subj : R.string.listener_ips_subj));
                // The body is formatted with the manufacturer and model joined by a space, plus
                // the newline-separated URI list.
                sendIntent.putExtra(Intent.EXTRA_TEXT, ctx.getString(talkback ? R.string.listener_ips_talkback_body : R.string.listener_ips_body, Build.MANUFACTURER + " " + Build.MODEL, buf.toString()));
                return sendIntent;
            }

        }

        return null;
    }

    /**
     * Keys keep the order of their first appearance, and a repeated key collects its values in
     * order. A key is URL-decoded only when '=' appears after position 0; otherwise the whole pair
     * is kept raw as the key. The value is null when there is no '=' or nothing follows it.
     * Example: "a=1&a=2&b" gives {a:[1,2], b:[null]}.
     */
    static Map<String, List<String>> splitQuery(URI url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        if (url.getQuery() != null) {
            final String[] pairs = url.getQuery().split("&");
            for (String pair : pairs) {
                final int idx = pair.indexOf("=");
                final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }
                final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                query_pairs.get(key).add(value);
            }
        }
        return query_pairs;
    }

    /**
     * Counts the checked CheckBoxPreference children, then adds or subtracts one to account for
     * the change to the box named by key. If the adjusted count is below max, every checkbox is
     * enabled. Otherwise each unchecked box except key's is disabled. Example: max 3, two checked,
     * increment gives 3, which is not below 3, so the other unchecked boxes are disabled. Only
     * direct children are examined.
     */
    static void selectMax(PreferenceGroup screen, String key, boolean increment, long max){
        int checked = 0;
        int childCount = screen.getPreferenceCount();
        for(int i = 0; i < childCount; i++){
            Preference pref = screen.getPreference(i);
            if(pref instanceof CheckBoxPreference){
                CheckBoxPreference cb = (CheckBoxPreference) pref;
                if (cb.isChecked()) {
                    checked = checked + 1;
                }
            }else{
                continue;
            }
        }
        if (increment) {
            checked = checked + 1;
        } else {
            checked = checked - 1;
        }
        for(int i = 0; i < childCount; i++){
            Preference pref = screen.getPreference(i);
            if(pref instanceof CheckBoxPreference){
                CheckBoxPreference cb = (CheckBoxPreference) pref;
                if(checked < max){
                    cb.setEnabled(true);
                }else{
                    if(cb.isChecked() == false){
                        if((key.equals(cb.getKey())) == false){
                            cb.setEnabled(false);
                        }
                    }

                }
            }else{
                continue;
            }
        }
    }


    /**
     * Removes "edited_layer" from DataHolder before opening the editor, while editLayer leaves it
     * in place. Either way the editor replaces the R.id.settings container and is added to the
     * back stack. A null activity does nothing here, but editLayer requires a non-null one.
     */
    static void addLayer(FragmentActivity act, boolean isWebLayer) {
        if (act != null) {
            DataHolder.getInstance().remove("edited_layer");
            PreferenceFragmentImageLayerEditor imageLayerEditor = PreferenceFragmentImageLayerEditor.newInstance(isWebLayer);
            act.getSupportFragmentManager().beginTransaction().replace(R.id.settings, imageLayerEditor, PreferenceFragmentImageLayerEditor.fragmentTag).addToBackStack(null).commit();
        }
    }

    static void editLayer(FragmentActivity act, boolean isWebLayer) {
        PreferenceFragmentImageLayerEditor imageLayerEditor = PreferenceFragmentImageLayerEditor.newInstance(isWebLayer);
        act.getSupportFragmentManager().beginTransaction().replace(R.id.settings, imageLayerEditor, PreferenceFragmentImageLayerEditor.fragmentTag).addToBackStack(null).commit();
    }

    /**
     * Entries must be filled before setValue so that getEntry can find the label for the saved
     * value. A saved value that is not among the entries leaves getEntry null, and with it the
     * summary.
     */
    static void initProfilesList(Context ctx, ListPreference avcPreference, ListPreference hevcPreference, String mimeType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // AVC

        fillProfileslist(ctx, avcPreference, "video/avc", VideoEncoderSettings.AVC_PROFILES, VideoEncoderSettings.AVC_LEVELS);

        avcPreference.setValue(sp.getString(avcPreference.getKey(), ctx.getString(R.string.option_value_none)));
        avcPreference.setSummary(avcPreference.getEntry());

        avcPreference.setVisible("video/avc".equals(mimeType));

        // HEVC

        fillProfileslist(ctx, hevcPreference, "video/hevc", VideoEncoderSettings.HEVC_PROFILES, VideoEncoderSettings.HEVC_LEVELS);

        hevcPreference.setValue(sp.getString(hevcPreference.getKey(), ctx.getString(R.string.option_value_none)));
        hevcPreference.setSummary(hevcPreference.getEntry());

        hevcPreference.setVisible("video/hevc".equals(mimeType));
    }

    /**
     * Does nothing before Lollipop or when no codec is selected, leaving the preference's existing
     * entries. "None" is always the first option, followed by each reported profile whose code has
     * a name in profileNames.
     */
    private static void fillProfileslist(Context ctx, ListPreference profilesPreference, String mimeType, Map<Integer, String> profileNames, Map<Integer, String> levelNames) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        final MediaCodecInfo selectedCodecInfo = MediaCodecUtils.selectCodec(mimeType);
        if (selectedCodecInfo == null) {
            return;
        }

        List<CharSequence> titles = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();

        titles.add(ctx.getString(R.string.option_none));
        values.add(ctx.getString(R.string.option_value_none));

        MediaCodecInfo.CodecCapabilities codecCapabilities = selectedCodecInfo.getCapabilitiesForType(mimeType);

        MediaCodecInfo.CodecProfileLevel[] profileLevels = codecCapabilities.profileLevels;

        int count = 0;

        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            String profileName  = profileNames.get(profileLevel.profile);
            if (profileName != null) {
                titles.add(profileName);
                values.add(Integer.toString(profileLevel.profile));
                // count tracks the named profile entries added, excluding "none".
                count++;
            }
        }

        CharSequence[] cstitles = new CharSequence[titles.size()];
        CharSequence[] csvalues = new CharSequence[values.size()];

        cstitles = titles.toArray(cstitles);
        csvalues = values.toArray(csvalues);

        profilesPreference.setEntries(cstitles);
        profilesPreference.setEntryValues(csvalues);

        // Enabled only when two or more profile entries were added; with zero or one the list
        // stays visible but disabled.
        profilesPreference.setEnabled(count > 1);
    }

    /**
     * Returns true and sets the summary only when the custom encoder is on, a media size exists,
     * and it differs from the camera size, which must be non-null. On false the summary is left
     * untouched.
     */
    static boolean updateCustomResolutionHint(Context ctx, Preference pr) {
        if (pr == null) {
            return false;
        }
        Streamer.Size cameraSize = CameraSettings.videoSize(ctx);
        Streamer.Size mediaSize = MediaFileSettings.videoSize(ctx);
        if (MediaFileSettings.useCustomEncoder(ctx) && (mediaSize != null) && (!cameraSize.equals(mediaSize))) {
            // The third argument is mediaSize when cameraSize.compareTo(mediaSize) is zero or
            // negative, otherwise cameraSize.
            pr.setSummary(ctx.getString(R.string.use_custom_recorder_hint, cameraSize, mediaSize, cameraSize.compareTo(mediaSize) < 1 ? mediaSize : cameraSize));
            return true;
        }
        return false;
    }


    /**
     * Follows the same order as initProfilesList: fill the entries, restore the saved value, set
     * the summary from the entry, then show only the list matching mimeType.
     */
    static void initBitrateModeList(Context ctx, ListPreference avcPreference, ListPreference hevcPreference, String mimeType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        // AVC

        fillBitrateModeList(ctx, avcPreference, "video/avc");

        avcPreference.setValue(sp.getString(avcPreference.getKey(), ctx.getString(R.string.option_value_none)));
        avcPreference.setSummary(avcPreference.getEntry());

        avcPreference.setVisible("video/avc".equals(mimeType));

        // HEVC

        fillBitrateModeList(ctx, hevcPreference, "video/hevc");

        hevcPreference.setValue(sp.getString(hevcPreference.getKey(), ctx.getString(R.string.option_value_none)));
        hevcPreference.setSummary(hevcPreference.getEntry());

        hevcPreference.setVisible("video/hevc".equals(mimeType));
    }

    /**
     * Unlike fillProfileslist, this has no SDK check. Does nothing when no codec is selected.
     * Modes are offered in the iteration order of BITRATE_MODES keys, and only those the encoder
     * reports as supported are added, after "none".
     */
    private static void fillBitrateModeList(Context ctx, ListPreference bitrateModePreference, String mimeType) {
        final MediaCodecInfo selectedCodecInfo = MediaCodecUtils.selectCodec(mimeType);
        if (selectedCodecInfo == null) {
            return;
        }

        List<CharSequence> titles = new ArrayList<>();
        List<CharSequence> values = new ArrayList<>();

        titles.add(ctx.getString(R.string.option_none));
        values.add(ctx.getString(R.string.option_value_none));

        MediaCodecInfo.CodecCapabilities codecCapabilities = selectedCodecInfo.getCapabilitiesForType(mimeType);

        MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();

        int count = 0;

        for (Integer mode : VideoEncoderSettings.BITRATE_MODES.keySet()) {
            if (encoderCapabilities.isBitrateModeSupported(mode)) {
                titles.add(VideoEncoderSettings.BITRATE_MODES.get(mode));
                values.add(Integer.toString(mode));
                count++;
            }
        }

        CharSequence[] cstitles = new CharSequence[titles.size()];
        CharSequence[] csvalues = new CharSequence[values.size()];

        cstitles = titles.toArray(cstitles);
        csvalues = values.toArray(csvalues);

        bitrateModePreference.setEntries(cstitles);
        bitrateModePreference.setEntryValues(csvalues);

        // Enabled only when at least two bitrate modes are supported.
        bitrateModePreference.setEnabled(count > 1);
    }

    /**
     * Formats R.string.cam_info with the custom title, or the camera id when the title is null,
     * then the facing label and the field of view. The (int) cast truncates the field of view
     * toward zero, so 63.8 becomes 63.
     */
    public static String cameraDisplayName(final Context ctx, final String customTitle, final CameraInfo camInfo) {
        int cameraStringId;
        switch (camInfo.lensFacing) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                cameraStringId = R.string.cam_front;
                break;
            case CameraCharacteristics.LENS_FACING_BACK:
                cameraStringId = R.string.cam_rear;
                break;
            // Any lensFacing other than front or back is shown as external.
            default:
                cameraStringId = R.string.cam_external;
                break;
        }
        return ctx.getString(R.string.cam_info,
                (customTitle != null) ? customTitle : camInfo.cameraId,
                ctx.getString(cameraStringId),
                (int) camInfo.fov);
    }
}
