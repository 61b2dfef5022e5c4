/*
 * Adapts the main activity for horizon-mode video: the stream orientation is HORIZON while the
 * device is held in portrait and LANDSCAPE otherwise. The preview and grid frames are re-anchored
 * by align at creation, and again on each configuration change that shouldUpdateVideoOrientation
 * allows. Both frames take the aspect ratio of the active camera size.
 */
package com.dorsara.streamer;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.constraintlayout.widget.ConstraintSet;

import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;

public final class MainActivityHorizon extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        align();
    }

    @Override
    protected boolean shouldUpdateVideoOrientation() {
        // False only when orientation is locked and a broadcast is on, so a rotation during a
        // locked broadcast leaves the layout alone.
        return ((!mLockOrientation) || (!mBroadcastOn));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shouldUpdateVideoOrientation()) {
            align();
        }
    }

    @Override
    protected void updatePreviewRatio() {
        Streamer.Size size = mStreamerGL.getActiveCameraVideoSize();
        // Before a camera size is known, both frames keep their current ratio.
        if (size == null) {
            return;
        }

        double ratio = size.getRatio();
        binding.previewAfl.setAspectRatio(ratio);
        binding.gridAfl.setAspectRatio(ratio);
    }

    @Override
    protected int videoOrientation() {
        if (isPortrait()) {
            return StreamerGL.Orientations.HORIZON;
        } else {
            return StreamerGL.Orientations.LANDSCAPE;
        }
    }

    private void align() {
        ConstraintSet set = new ConstraintSet();
        // Works on a copy of mainFrame's constraints and drops the bottom anchor of both frames.
        // Only in landscape are the frames pinned back to the parent's bottom; in portrait they
        // are left with no bottom constraint.
        set.clone(binding.mainFrame);

        set.clear(R.id.preview_afl, ConstraintSet.BOTTOM);
        set.clear(R.id.grid_afl, ConstraintSet.BOTTOM);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            set.connect(R.id.preview_afl, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            set.connect(R.id.grid_afl, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        }

        set.applyTo(binding.mainFrame);
    }
}
