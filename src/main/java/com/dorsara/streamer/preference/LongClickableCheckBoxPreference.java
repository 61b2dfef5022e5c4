/*
 * Checkbox preference that also reports long presses. Each time its row is bound, the row gets a
 * long-click handler that passes the preference key to the listener given at construction.
 */
package com.dorsara.streamer.preference;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

class LongClickableCheckBoxPreference extends CheckBoxPreference {

    private final OnEntryClickListener mOnEntryClickListener;

    public LongClickableCheckBoxPreference(Context context, OnEntryClickListener onEntryClickListener) {
        super(context);
        mOnEntryClickListener = onEntryClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(v -> {
            String key = getKey();
            if ((key != null) && (mOnEntryClickListener != null)) {
                mOnEntryClickListener.onEntryLongClick(key);
            }
            // The long press is consumed even when there is no key or no listener.
            return true;
        });
    }
}
