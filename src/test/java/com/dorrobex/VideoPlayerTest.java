package com.dorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorrobex.module.PolyvVideoModule;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10 to 14: the player, playback control, brightness, volume and gestures. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Each test gets a fresh folder, removed afterwards, so served videos and files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Rect values are scaled by this density: a w of 160 is expected as Math.round(160 * density)
     * pixels, for example 240 at density 1.5.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private Page page;
    private PolyvVideoModule video;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(100000, 0) means a 100000 ms duration and no preparation delay for any data
        // source; forward and seekTo expectations below are clamped against this 100000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // PolyvSDKClient.getServerDir reads the polyv.server property, and
        // SDKUtil.loadVideoJSON2Video reads videojson/<vid>.json under it, so the folder must
        // exist before serving.
        File server = temp.newFolder("server");
        new File(server, "videojson").mkdir();
        System.setProperty("polyv.server", server.getPath());
        // With no download folder, IjkVideoView.setVid skips that folder and finds the vid's file
        // only in the server folder.
        PolyvSDKClient.getInstance().setDownloadDir(null);
        // Status 60 is the published level as read by Video.getStatus.
        DownloadTest.serve(server, DownloadTest.VID, "{\"status\": 60}", 10);
        page = new Page();
        video = page.module(PolyvVideoModule.class);
    }

    /**
     * The returned list is open's callback list; later events of the same player keep being added
     * to it.
     */
    private List<JSONObject[]> open(String args) throws Exception {
        List<JSONObject[]> events = page.call(video, "open", args);
        Page.idle();
        return events;
    }

    /**
     * Getters are read without idling, so the test relies on their answer already being in the
     * list when page.call returns.
     */
    private JSONObject answer(String method, String args) throws Exception {
        return page.call(video, method, args).get(0)[0];
    }

    private String event(List<JSONObject[]> events, int index) throws Exception {
        return events.get(index)[0].getString("eventType");
    }

    /**
     * Each test shows at most one player, so the webView's first child is it.
     */
    private View player() {
        return page.webView.getChildAt(0);
    }

    /**
     * Down, one move and up on the same y of 50 and the same timestamp. From 200 to 100 the x
     * change of 100 is past the touch slop, so IjkVideoView reports a swipe left on the move and
     * again on the up. From 100 to 100 the move is ignored, so the up is a click.
     */
    private void drag(float fromX, float toX) {
        View view = player().findViewById(UZResourcesIDFinder.getResIdID("videoview"));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void openWithAVidShowsThePlayerAtTheRectAndPlays() throws Exception {
        // With autoPlay, open must report show and then start.
        List<JSONObject[]> events = open("{\"vid\": \"" + DownloadTest.VID
                + "\", \"autoPlay\": true, \"rect\": {\"x\": 10, \"y\": 20, \"w\": 160, \"h\": 90}}");
        assertEquals("show", event(events, 0));
        assertEquals("start", event(events, 1));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player().getLayoutParams();
        assertEquals(Math.round(160 * density), params.width);
        assertEquals(Math.round(90 * density), params.height);
        assertEquals(Math.round(10 * density), params.leftMargin);
        assertEquals(Math.round(20 * density), params.topMargin);
        assertTrue(answer("isPlaying", "{}").getBoolean("isPlaying"));
        assertEquals(100000, answer("getDuration", "{}").getInt("duration"));

        // a width alone gets a 4:3 height
        page.call(video, "close", "{}");
        // Only a width is given: 160 wide gives 160 * 3 / 4 = 120 high, and a tolerance of 1
        // allows rounding of the scaled value.
        open("{\"rect\": {\"w\": 160}}");
        assertEquals(Math.round(120 * density), player().getLayoutParams().height, 1);
    }

    @Test
    public void openWithAPathHoldsItPausedWithoutAutoPlayAndPathsCanBeReset() throws Exception {
        File file = temp.newFile("local.mp4");
        // Without autoPlay the path is loaded but open reports one event only, and the player
        // stays paused.
        List<JSONObject[]> events = open("{\"path\": \"" + file + "\"}");
        assertEquals(1, events.size());
        assertFalse(answer("isPlaying", "{}").getBoolean("isPlaying"));

        // fs:// is the app's own folder, as in open; a player knows no such scheme
        ShadowMediaPlayer.addException(DataSource.toDataSource("fs://local.mp4"), new IOException("unknown scheme"));
        page.call(video, "setPath", "{\"path\": \"fs://local.mp4\"}");
        page.call(video, "setPath", "{\"path\": \"https://example.com/v.flv\"}");
        page.call(video, "setVid", "{\"vid\": \"" + DownloadTest.VID + "\"}");
        Page.idle();
        assertEquals("resetPath", event(events, 1));
        assertEquals("resetPath", event(events, 2));
        assertEquals("resetPath", event(events, 3));
        // Start after the reset to the vid must report start and play.
        page.call(video, "start", "{}");
        assertEquals("start", event(events, 4));
        assertTrue(answer("isPlaying", "{}").getBoolean("isPlaying"));
    }

    @Test
    public void openRejectsOtherFormatsMissingFilesAndFileUrls() throws Exception {
        assertEquals("只能播放mp4或者flv的视频", open("{\"path\": \"a.avi\"}").get(0)[1].getString("msg"));
        assertEquals("视频不存在", open("{\"path\": \"/no/such.mp4\"}").get(0)[1].getString("msg"));
        assertEquals("暂不支持widget", open("{\"path\": \"widget://res/a.mp4\"}").get(0)[1].getString("msg"));
    }

    @Test
    public void playbackEventsAndStopSendsNoPauseEvent() throws Exception {
        // Events 0 and 1 are show and start from open itself.
        List<JSONObject[]> events = open("{\"vid\": \"" + DownloadTest.VID + "\", \"autoPlay\": true}");
        page.call(video, "pause", "{}");
        page.call(video, "start", "{}");
        page.call(video, "seekTo", "{\"seconds\": 30}");
        page.call(video, "stop", "{}");
        assertEquals("pause", event(events, 2));
        assertEquals("start", event(events, 3));
        assertEquals("stop", event(events, 4));
        // Stop adds stop but no pause, so open's list ends with five events: show, start, pause,
        // start, stop.
        assertEquals(5, events.size());
        assertEquals(0, answer("getCurrentPosition", "{}").getInt("currentPosition"));
        assertFalse(answer("isPlaying", "{}").getBoolean("isPlaying"));
    }

    @Test
    public void seekToTakesSecondsAndForwardAndRewindAreClamped() throws Exception {
        open("{\"vid\": \"" + DownloadTest.VID + "\", \"autoPlay\": true}");
        // seekTo takes seconds: 30 becomes 30000 ms.
        page.call(video, "seekTo", "{\"seconds\": 30}");
        assertEquals(30000, answer("getCurrentPosition", "{}").getInt("currentPosition"));
        // 30000 + 80000 = 110000 is past the 100000 duration and is clamped to it.
        page.call(video, "forward", "{\"seconds\": 80}");
        assertEquals(100000, answer("getCurrentPosition", "{}").getInt("currentPosition"));
        page.call(video, "rewind", "{\"seconds\": 30}");
        assertEquals(70000, answer("getCurrentPosition", "{}").getInt("currentPosition"));
        // 70000 - 90000 would be -20000 and is clamped to 0.
        page.call(video, "rewind", "{\"seconds\": 90}");
        assertEquals(0, answer("getCurrentPosition", "{}").getInt("currentPosition"));
        assertEquals(0, answer("getBufferPercentage", "{}").getInt("bufferPercentage"));
    }

    @Test
    public void fullScreenFillsTheScreenTurnedAndCancelRestoresTheRect() throws Exception {
        open("{\"vid\": \"" + DownloadTest.VID + "\", \"rect\": {\"x\": 10, \"y\": 20, \"w\": 160, \"h\": 90}}");
        page.call(video, "seekTo", "{\"seconds\": 30}");
        // Full screen is turned: the view's width matches the screen height and its height the
        // screen width, within one density unit, with no left margin.
        page.call(video, "fullScreen", "{}");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player().getLayoutParams();
        android.util.DisplayMetrics screen = page.activity.getResources().getDisplayMetrics();
        assertEquals(screen.heightPixels, params.width, density);
        assertEquals(screen.widthPixels, params.height, density);
        assertEquals(0, params.leftMargin);

        // Cancel brings back the rect given to open and must leave just one child in the webView.
        page.call(video, "cancelFullScreen", "{}");
        params = (RelativeLayout.LayoutParams) player().getLayoutParams();
        assertEquals(Math.round(160 * density), params.width);
        assertEquals(Math.round(10 * density), params.leftMargin);
        assertEquals(1, page.webView.getChildCount());

        // the position kept for the toggles is not carried to a new video
        page.call(video, "setVid", "{\"vid\": \"" + DownloadTest.VID + "\"}");
        Page.idle();
        // The 30 s position from before the toggles must not carry over: the new video starts at
        // 0.
        assertEquals(0, answer("getCurrentPosition", "{}").getInt("currentPosition"));
    }

    @Test
    public void brightnessAndVolumeAreSetThenRead() throws Exception {
        page.call(video, "setBrightness", "{\"brightness\": 80}");
        assertEquals(80, answer("getBrightness", "{}").getInt("brightness"));
        // Volume is scaled to the music stream's steps: for a max of 15, 0.5 gives 15 / 2 = 7 by
        // integer division, and getVolume reads back 7 / 15, about 0.467, not 0.5.
        page.call(video, "setVolume", "{\"volume\": 0.5}");
        android.media.AudioManager audio = (android.media.AudioManager) page.activity.getSystemService("audio");
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        assertEquals((double) (max / 2) / max, answer("getVolume", "{}").getDouble("volume"), 1e-9);
    }

    @Test
    public void gesturesReachTheirListenerOnlyInFullScreenOrFixedAndNotAfterRemoval() throws Exception {
        // Opened neither full screen nor fixed, so the first drag must reach no listener.
        open("{\"vid\": \"" + DownloadTest.VID + "\"}");
        List<JSONObject[]> swipes = page.call(video, "addEventListener", "{\"name\": \"swipeLeft\"}");
        List<JSONObject[]> clicks = page.call(video, "addEventListener", "{\"name\": \"click\"}");
        drag(200, 100);
        assertEquals(0, swipes.size());

        page.call(video, "fullScreen", "{}");
        // In full screen the first drag adds two swipeLeft reports, the move with start true and
        // the up with end true; the second drag adds one click.
        drag(200, 100);
        drag(100, 100);
        assertEquals(2, swipes.size());
        assertTrue(swipes.get(0)[0].getBoolean("start"));
        assertTrue(swipes.get(1)[0].getBoolean("end"));
        assertEquals(1, clicks.size());

        // After removal the listener's list stays at two.
        page.call(video, "removeEventListener", "{\"name\": \"swipeLeft\"}");
        drag(200, 100);
        assertEquals(2, swipes.size());
        page.call(video, "close", "{}");
        // Fixed turns gestures on without full screen: the new listener list gets the two reports
        // of one swipe.
        open("{\"vid\": \"" + DownloadTest.VID + "\", \"fixed\": true}");
        swipes = page.call(video, "addEventListener", "{\"name\": \"swipeLeft\"}");
        drag(200, 100);
        assertEquals(2, swipes.size());
    }

    @Test
    public void hideShowAndClose() throws Exception {
        open("{\"vid\": \"" + DownloadTest.VID + "\"}");
        View player = player();
        page.call(video, "hide", "{}");
        // Hide makes the player INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, player.getVisibility());
        page.call(video, "show", "{}");
        assertEquals(View.VISIBLE, player.getVisibility());
        page.call(video, "close", "{}");
        // Close removes the view, and a getter after close gives no callback at all.
        assertEquals(0, page.webView.getChildCount());
        assertEquals(0, page.call(video, "isPlaying", "{}").size());
    }
}
