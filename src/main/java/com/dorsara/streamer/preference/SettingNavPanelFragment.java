/*
 * Builds the navigation panel of the two-pane settings screen as a vertical list with one row per
 * entry of SettingsActivity.HEADERS. A separator follows every row, including the last. Tapping
 * row i asks the host SettingsActivity to show section i.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorsara.streamer.R;

public class SettingNavPanelFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.settings_nav_panel_view, container, false);
        final LinearLayout navigationList = view.findViewById(R.id.navigation_list);

        for (int i = 0; i < SettingsActivity.HEADERS.length; i++) {
            View item = inflater.inflate(R.layout.settings_nav_panel_item, navigationList, false);
            final int index = i;
            // index is a final copy of i so that the click lambda can capture it.
            item.setOnClickListener(v -> onItemClick(index));

            TextView navigationItemText = item.findViewById(R.id.navigation_item_text);
            // The label is looked up by the row index, not by HEADERS[i]; this works because each
            // HEADERS value equals its position. The Integer is unboxed to a resource id, so every
            // index from 0 to HEADERS.length - 1 must be a key in HEADERS_MAP.
            navigationItemText.setText(SettingsActivity.HEADERS_MAP.get(i));

            navigationList.addView(item);
            View separator = inflater.inflate(R.layout.settings_nav_panel_separator, navigationList, false);
            navigationList.addView(separator);
        }
        return view;
    }

    private void onItemClick(int item) {

        FragmentActivity activity = getActivity();

        // When the fragment is hosted by any other activity, the tap does nothing.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).goTo(item);
        }
    }

}
