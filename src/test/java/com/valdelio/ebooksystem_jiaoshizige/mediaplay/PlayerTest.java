/*
 * Runs videos in the full-screen player over Robolectric's media player shadow. It checks how
 * videos open from the bridge, that a saved position is resumed, how swipes act, and how buffering
 * and stream errors are handled. device() makes every source a 60-second clip and records each
 * player created, so the last entry in players is always the newest one. play sets up the activity
 * from an intent and idles. Tests count the statistics the backend already holds first, then read
 * only the ones sent after that.
 */
package com.valdelio.ebooksystem_jiaoshizige.mediaplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.Backend;
import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineStoreTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class PlayerTest {

    static final String PAGE = "http://www.app-host.example/index.php?c=channel_ctrl&m=qa";
    /**
     * This URL already has a query, so a retry appends &retry_num=n to it.
     */
    static final String ONLINE = "http://video.example/lesson1.mp4?quality=hd";

    /** The device's players, newest last; every source plays for a minute. */
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void device() {
        // Every source gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Called for every MediaPlayer created, so players gains one entry for each player the
        // activity opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Creates, starts and resumes the activity from the given intent, then idles 100 ms so
     * preparation and the start have run.
     */
    ActivityController<FullScreenVideoActivity> play(Intent started) {
        ActivityController<FullScreenVideoActivity> controller = Robolectric.buildActivity(FullScreenVideoActivity.class, started).setup();
        WebViews.idle(100);
        return controller;
    }

    /** Whether the newest player plays the given URI. */
    boolean plays(Uri uri) {
        // Compares the newest player's data source with the one the URI would give.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri).equals(shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void theBridgePlaysAnOnlineUrlOrTheDownloadedFileOfAnOfflineVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Counts the statistics already sent, so only the ones sent from here on are checked.
        int stats = Backend.SERVER.statistics().size();
        CommonWebPageActivity page = WebViews.openPage(PAGE);
        // playVideo starts the full-screen activity; the test takes that intent off the queue and
        // runs it.
        WebViews.bridge(page).playVideo(ONLINE);
        ActivityController<FullScreenVideoActivity> online = play(shadowOf(page).getNextStartedActivity());
        assertTrue(plays(Uri.parse(ONLINE)));
        assertTrue(players.get(players.size() - 1).isPlaying());
        online.pause().stop().destroy(); // a video opened by its URL alone stops cleanly
        // Statistics are sent in the background, so the test waits for a play_info with an empty
        // id, a user_start_play and a player_prepared.
        WebViews.await(() -> {
            String sent = Backend.statisticsAfter(stats).toString();
            return sent.contains("k=play_info&id=&") && sent.contains("k=user_start_play") && sent.contains("k=player_prepared");
        });

        final String id = "v" + System.nanoTime();
        // Stores a downloaded offline video under a new id. playVideoWithCache with that id must
        // play the local file, not video_url.
        OfflineResource video = OfflineStoreTest.downloaded(context, "u-video", id, "VIDEO", OfflineStoreTest.VIDEO, "视频", "");
        WebViews.bridge(page).playVideoWithCache("{\"video_url\":\"" + ONLINE + "\",\"id\":\"" + id + "\"}");
        play(shadowOf(page).getNextStartedActivity());
        assertTrue(plays(Uri.fromFile(new java.io.File(video.getResourceLocalPath()))));

        int opened = players.size();
        // An empty video_url and an id with no cached file both finish the activity with a toast,
        // and neither creates a player, as the unchanged count shows.
        for (String noAddress : new String[] { "{\"video_url\":\"\"}", "{\"id\":\"not_cached\"}" }) {
            ShadowToast.reset();
            WebViews.bridge(page).playVideoWithCache(noAddress);
            assertTrue(play(shadowOf(page).getNextStartedActivity()).get().isFinishing());
            assertEquals("未找到视频地址", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(opened, players.size());
    }

    @Test
    public void aVideoLeftAtAPositionReopensThereAndFinishingSendsItsStatistics() throws Exception {
        int stats = Backend.SERVER.statistics().size();
        String id = "p" + System.nanoTime();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class)
                .putExtra("video_url", ONLINE).putExtra("video_id", id);
        ActivityController<FullScreenVideoActivity> first = play(intent);
        // Robolectric's SystemClock.sleep moves the clock 7 s ahead, so the position saved on
        // leaving is at least 7000 ms.
        SystemClock.sleep(7000);
        first.pause().stop().destroy();
        long stored = VideoProgressHelper.queryVideoProgress(id, RuntimeEnvironment.getApplication()).getProgress();
        assertTrue(String.valueOf(stored), stored >= 7000);

        // Reopening the same video_id seeks to at least the saved position.
        play(intent);
        assertTrue(players.get(players.size() - 1).getCurrentPosition() >= stored);

        // Completion sends a play_complete statistic.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        WebViews.await(() -> Backend.statisticsAfter(stats).toString().contains("k=play_complete"));
    }

    /**
     * Sends DOWN, then five MOVEs at equal steps 20 ms apart, then UP at 200 ms. For example, a
     * swipe from 0.2 to 0.8 of the width moves 0.12 of the width per step.
     */
    static void swipe(FullScreenVideoActivity activity, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            activity.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        activity.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void swipesSeekAndSetVolumeAndBrightnessWithTheirOverlays() {
        FullScreenVideoActivity activity = play(new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class)
                .putExtra("video_url", ONLINE)).get();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        MediaPlayer player = players.get(players.size() - 1);

        int before = player.getCurrentPosition();
        // A horizontal swipe across the middle seeks forward and shows the progress overlay, which
        // is hidden again after 600 ms of idling.
        swipe(activity, width * 0.2f, height / 2f, width * 0.8f, height / 2f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gesture_progress_layout).getVisibility());
        assertTrue(player.getCurrentPosition() > before);
        WebViews.idle(600);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.gesture_progress_layout).getVisibility());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 0, so an upward swipe near the right edge must raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        swipe(activity, width * 0.9f, height * 0.9f, width * 0.9f, height * 0.1f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gesture_volume_layout).getVisibility());

        // An upward swipe near the left edge over 0.4 of the height sets the brightness. The
        // second, identical swipe lands near 0.41, which is 0.4 above the first.
        swipe(activity, width * 0.2f, height * 0.9f, width * 0.2f, height * 0.5f);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.001f); // from the system's level
        swipe(activity, width * 0.2f, height * 0.9f, width * 0.2f, height * 0.5f);
        assertEquals(0.41f, activity.getWindow().getAttributes().screenBrightness, 0.02f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gesture_brightness_layout).getVisibility());
    }

    @Test
    public void bufferingShowsItsViewsAndAFailedStreamIsRetried() throws Exception {
        FullScreenVideoActivity activity = play(new Intent(RuntimeEnvironment.getApplication(), FullScreenVideoActivity.class)
                .putExtra("video_url", ONLINE)).get();
        MediaPlayer player = players.get(players.size() - 1);
        // 701 and 702 are MediaPlayer's buffering start and end infos, which show and then hide
        // the progress bar. 901 with 128 is shown as a rate of 128kb/s.
        shadowOf(player).invokeInfoListener(701, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.probar).getVisibility());
        shadowOf(player).invokeInfoListener(901, 128);
        assertEquals("128kb/s  ", ((TextView) activity.findViewById(R.id.download_rate)).getText().toString());
        shadowOf(player).invokeInfoListener(702, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.probar).getVisibility());
        assertTrue(player.isPlaying());

        // -1007 is MediaPlayer's malformed-stream error. The first one reopens the URL with
        // retry_num=1 and shows the retry toast.
        shadowOf(player).invokeErrorListener(-1007, 0);
        assertEquals("视频地址重试: 1", ShadowToast.getTextOfLatestToast());
        assertTrue(plays(Uri.parse(ONLINE + "&retry_num=1")));
        // Five more errors, each sent to the newest player, use up the retries; the last one shows
        // the error toast and finishes the activity.
        for (int i = 2; i <= 6; i++) {
            shadowOf(players.get(players.size() - 1)).invokeErrorListener(-1007, 0);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视频播放错误(视频流格式异常"));
        assertTrue(activity.isFinishing());
    }
}
