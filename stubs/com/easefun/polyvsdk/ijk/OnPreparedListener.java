/*
 * Replacement for the Polyv SDK (outside code, not to be had here): called when a video is ready.
 */
package com.easefun.polyvsdk.ijk;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface OnPreparedListener {
    void onPrepared(IMediaPlayer mp);
}
