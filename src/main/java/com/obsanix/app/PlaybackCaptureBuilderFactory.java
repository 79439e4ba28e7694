/*
 * Returns a new AudioPlaybackCaptureConfiguration.Builder bound to the given projection;
 * ShareService adds its usages and exclusions to it.
 */
package com.obsanix.app;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public abstract class PlaybackCaptureBuilderFactory {
    public static AudioPlaybackCaptureConfiguration.Builder createBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
