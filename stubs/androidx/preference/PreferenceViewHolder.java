/*
 * Stand-in for AndroidX Preference (androidx.preference:preference), which is not served here.
 * Does only what this project calls: the row view a preference is bound to.
 */
package androidx.preference;

import android.view.View;

/**
 * Unlike AndroidX, this holder is no RecyclerView.ViewHolder, and findViewById looks the view up
 * each time instead of caching it.
 */
public class PreferenceViewHolder {
    public final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
