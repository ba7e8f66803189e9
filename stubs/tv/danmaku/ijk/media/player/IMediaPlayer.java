/*
 * Replacement for ijkplayer's player interface (outside code, served by no registry): only the
 * listener interfaces that the project sets.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
