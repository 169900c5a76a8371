/*
 * Stand-in for the Vitamio player's view (a renderer, not rebuilt here). It hands playback to
 * android.media.MediaPlayer and fires the Vitamio-typed listeners from its callbacks. A seek or
 * start asked for before the video is prepared is carried out once it is; a start after
 * stopPlayback opens the video again.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {
    private Uri uri;
    private android.media.MediaPlayer player;
    private MediaPlayer vitamioPlayer;
    private boolean prepared;
    private boolean startWhenPrepared;
    private boolean started;
    private long seekWhenPrepared = -1;

    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPlayStateChangeListener onPlayStateChangeListener;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        started = false;
        openVideo();
    }

    private void openVideo() {
        release();
        // The player is never given this view's surface, so only the sound plays and no picture is
        // drawn into the view, unlike Vitamio's VideoView, which renders into it.
        player = new android.media.MediaPlayer();
        vitamioPlayer = new MediaPlayer(player);
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(vitamioPlayer);
                }
                if (seekWhenPrepared >= 0) {
                    seekTo(seekWhenPrepared);
                }
                if (startWhenPrepared) {
                    start();
                }
            }
        });
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // Codes pass through unchanged: Android's 701 and 702 match Vitamio's buffering
                // codes, but Android sends 901 for an unsupported subtitle, not Vitamio's download
                // rate.
                return onInfoListener != null && onInfoListener.onInfo(vitamioPlayer, what, extra);
            }
        });
        player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                if (onBufferingUpdateListener != null) {
                    onBufferingUpdateListener.onBufferingUpdate(vitamioPlayer, percent);
                }
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(vitamioPlayer);
                }
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(vitamioPlayer, what, extra);
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (Exception e) {
            if (onErrorListener != null) {
                onErrorListener.onError(vitamioPlayer, -5, 0);
            }
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The controller is not attached here, while Vitamio's VideoView shows it over the video.
     */
    public void setMediaController(MediaController controller) {
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnPlayStateChangeListener(MediaPlayer.OnPlayStateChangeListener l) {
        onPlayStateChangeListener = l;
    }

    public void start() {
        if (player == null && uri != null) {
            openVideo();
        }
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        player.start();
        if (onPlayStateChangeListener != null) {
            if (started) {
                onPlayStateChangeListener.onResume();
            } else {
                onPlayStateChangeListener.onStart();
            }
        }
        started = true;
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            if (onPlayStateChangeListener != null) {
                onPlayStateChangeListener.onPause();
            }
        }
    }

    public void stopPlayback() {
        if (player != null) {
            if (onPlayStateChangeListener != null && started) {
                onPlayStateChangeListener.onStop();
            }
            player.stop();
            release();
        }
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(long msec) {
        if (prepared) {
            player.seekTo((int) msec);
            seekWhenPrepared = -1;
        } else {
            seekWhenPrepared = msec;
        }
    }
}
