/*
 * Stand-in for the Vitamio player (a renderer with native ARM libraries, not rebuilt here): the
 * player handed to the app's listeners, over android.media.MediaPlayer.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    private final android.media.MediaPlayer player;

    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    public void setPlaybackSpeed(float speed) {
        try {
            // Once prepared, Android's player treats a non-zero speed as start() and zero as
            // pause(), so this resumes a paused video, unlike Vitamio's.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            // a player that cannot change its speed plays at the normal one
        }
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPlayStateChangeListener {
        void onStart();

        void onPause();

        void onStop();

        void onResume();

        void onSuspend();
    }
}
