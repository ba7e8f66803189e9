/*
 * Replacement for the Polyv SDK's player view (outside code, not to be had here). The decoder is a
 * renderer and is not rebuilt: playback is handed to android.media.MediaPlayer. What the SDK does
 * itself is done here: finding a vid's file, the buffering indicator, play and pause events,
 * errors and the touch gestures.
 */
package com.easefun.polyvsdk.ijk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.SDKUtil;
import com.easefun.polyvsdk.Video;

import java.io.File;
import java.io.FileNotFoundException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

    public interface OnVideoStatusListener {
        void onStatus(int status);
    }

    public interface OnVideoPlayErrorLisener {
        boolean onVideoPlayError(ErrorReason errorReason);
    }

    public interface OnPlayPauseListener {
        void onPlay();

        void onPause();

        void onCompletion();
    }

    public interface LeftUp {
        void callback(boolean start, boolean end);
    }

    public interface LeftDown {
        void callback(boolean start, boolean end);
    }

    public interface RightUp {
        void callback(boolean start, boolean end);
    }

    public interface RightDown {
        void callback(boolean start, boolean end);
    }

    public interface SwipeLeft {
        void callback(boolean start, boolean end);
    }

    public interface SwipeRight {
        void callback(boolean start, boolean end);
    }

    public interface Click {
        void callback(boolean start, boolean end);
    }

    public static class ErrorReason {
        public enum ErrorType {
            VIDEO_INFO_ERROR, VIDEO_FILE_NOT_FOUND, PLAYER_ERROR
        }

        private final ErrorType type;
        private final Throwable cause;

        ErrorReason(ErrorType type, Throwable cause) {
            this.type = type;
            this.cause = cause;
        }

        public ErrorType getType() {
            return type;
        }

        public Throwable getCause() {
            return cause;
        }
    }

    private static final int LEFT_UP = 0, LEFT_DOWN = 1, RIGHT_UP = 2, RIGHT_DOWN = 3, SWIPE_LEFT = 4,
            SWIPE_RIGHT = 5, CLICK = 6;

    private final IMediaPlayer mediaPlayer = new IMediaPlayer() {
    };
    private MediaPlayer player;
    private boolean prepared;
    private int bufferPercentage;
    private View bufferingIndicator;

    private OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private OnVideoStatusListener onVideoStatusListener;
    private OnVideoPlayErrorLisener onVideoPlayErrorLisener;
    private OnPlayPauseListener onPlayPauseListener;

    private boolean needGestureDetector;
    private LeftUp leftUp;
    private LeftDown leftDown;
    private RightUp rightUp;
    private RightDown rightDown;
    private SwipeLeft swipeLeft;
    private SwipeRight swipeRight;
    private Click click;
    private float downX, lastX, lastY;
    private int gesture = -1;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plays the vid's downloaded file if there is one, else its file on the cloud. */
    public void setVid(String vid) {
        Video video;
        try {
            video = SDKUtil.loadVideoJSON2Video(vid);
        } catch (Exception e) {
            playError(ErrorReason.ErrorType.VIDEO_INFO_ERROR, e);
            return;
        }
        if (video == null) {
            playError(ErrorReason.ErrorType.VIDEO_INFO_ERROR, new FileNotFoundException("no video " + vid));
            return;
        }
        if (onVideoStatusListener != null) {
            onVideoStatusListener.onStatus(video.getStatus());
        }
        String name = vid.substring(0, vid.lastIndexOf('_'));
        File[] dirs = {PolyvSDKClient.getInstance().getDownloadDir(), PolyvSDKClient.getServerDir()};
        for (File dir : dirs) {
            for (int level = 1; dir != null && level <= 3; level++) {
                File file = new File(dir, name + "_" + level + ".mp4");
                if (file.isFile()) {
                    setVideoPath(file.getAbsolutePath());
                    return;
                }
            }
        }
        playError(ErrorReason.ErrorType.VIDEO_FILE_NOT_FOUND, new FileNotFoundException("no file for video " + vid));
    }

    public void setVideoURI(Uri uri) {
        setVideoPath(uri.toString());
    }

    /** Prepares the video; it plays once prepared. */
    public void setVideoPath(String path) {
        release(false);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            release(false);
            playError(ErrorReason.ErrorType.PLAYER_ERROR, e);
            return;
        }
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void playError(ErrorReason.ErrorType type, Throwable cause) {
        if (onVideoPlayErrorLisener != null) {
            onVideoPlayErrorLisener.onVideoPlayError(new ErrorReason(type, cause));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.GONE);
        }
        mp.start();
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mediaPlayer);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (onPlayPauseListener != null) {
            onPlayPauseListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return onErrorListener != null && onErrorListener.onError(mediaPlayer, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(mediaPlayer, percent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (onSeekCompleteListener != null) {
            onSeekCompleteListener.onSeekComplete(mediaPlayer);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return onInfoListener != null && onInfoListener.onInfo(mediaPlayer, what, extra);
    }

    public void start() {
        if (prepared) {
            player.start();
            if (onPlayPauseListener != null) {
                onPlayPauseListener.onPlay();
            }
        }
    }

    public void pause() {
        pause(false);
    }

    /** quiet: no pause event. */
    public void pause(boolean quiet) {
        if (prepared) {
            player.pause();
            if (!quiet && onPlayPauseListener != null) {
                onPlayPauseListener.onPause();
            }
        }
    }

    public void seekTo(long msec) {
        if (prepared) {
            player.seekTo((int) msec);
        }
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getBufferPercentage() {
        return player == null ? 0 : bufferPercentage;
    }

    public void stopPlayback() {
        if (prepared) {
            player.stop();
        }
        release(true);
    }

    public void release(boolean clearTargetState) {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        bufferPercentage = 0;
    }

    public void setMediaBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    /** The picture's layout is the decoder's (a renderer), which is not rebuilt. */
    public void setVideoLayout(int layout) {
    }

    /** Ads are a service that is not rebuilt: none are shown. */
    public void setOpenAd(boolean openAd) {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        onSeekCompleteListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnVideoStatusListener(OnVideoStatusListener l) {
        onVideoStatusListener = l;
    }

    public void setOnVideoPlayErrorLisener(OnVideoPlayErrorLisener l) {
        onVideoPlayErrorLisener = l;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener l) {
        onPlayPauseListener = l;
    }

    public void setNeedGestureDetector(boolean need) {
        needGestureDetector = need;
    }

    public void setLeftUp(LeftUp l) {
        leftUp = l;
    }

    public void setLeftDown(LeftDown l) {
        leftDown = l;
    }

    public void setRightUp(RightUp l) {
        rightUp = l;
    }

    public void setRightDown(RightDown l) {
        rightDown = l;
    }

    public void setSwipeLeft(SwipeLeft l) {
        swipeLeft = l;
    }

    public void setSwipeRight(SwipeRight l) {
        swipeRight = l;
    }

    public void setClick(Click l) {
        click = l;
    }

    /**
     * A vertical drag on the left or right half is LeftUp/LeftDown or RightUp/RightDown, a
     * horizontal drag SwipeLeft/SwipeRight, a tap Click. start is true on a gesture's first
     * report, end when the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!needGestureDetector) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            lastY = event.getY();
            gesture = -1;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                break;
            }
            lastX = event.getX();
            lastY = event.getY();
            boolean first = gesture < 0;
            if (Math.abs(dy) > Math.abs(dx)) {
                gesture = (downX < getWidth() / 2f ? LEFT_UP : RIGHT_UP) + (dy > 0 ? 1 : 0);
            } else {
                gesture = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
            }
            report(gesture, first, false);
            break;
        case MotionEvent.ACTION_UP:
            report(gesture < 0 ? CLICK : gesture, gesture < 0, true);
            gesture = -1;
            break;
        default:
            break;
        }
        return true;
    }

    private void report(int which, boolean start, boolean end) {
        if (which == LEFT_UP && leftUp != null) {
            leftUp.callback(start, end);
        } else if (which == LEFT_DOWN && leftDown != null) {
            leftDown.callback(start, end);
        } else if (which == RIGHT_UP && rightUp != null) {
            rightUp.callback(start, end);
        } else if (which == RIGHT_DOWN && rightDown != null) {
            rightDown.callback(start, end);
        } else if (which == SWIPE_LEFT && swipeLeft != null) {
            swipeLeft.callback(start, end);
        } else if (which == SWIPE_RIGHT && swipeRight != null) {
            swipeRight.callback(start, end);
        } else if (which == CLICK && click != null) {
            click.callback(start, end);
        }
    }
}
