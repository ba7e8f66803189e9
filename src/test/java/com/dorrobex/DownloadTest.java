/*
 * Tests video info and the download list, transfer, existence check and deletion. setUp points the
 * polyv.server property at a temporary folder and sets the download dir to another. serve writes a
 * vid's info JSON under videojson and a level-1 file named by the vid's first 32 characters.
 * Module calls go through Page.call, which returns the {ret, err} pairs received so far. Tests use
 * Page.await or sleep and idle when results come later from other threads.
 */
package com.dorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrobex.module.PolyvDownloadModule;
import com.dorrobex.module.PolyvVideoInfoModule;
import com.easefun.polyvsdk.PolyvSDKClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 7: video info, download list, download, downloaded check and delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Each vid has 32 characters, an underscore and a letter. The first 10 characters equal the
     * user id set in setUp, and files are named by the 32 characters plus "_" and the level. VID2
     * differs only in its last two digits and suffix.
     */
    static final String VID = "ab12cd34ef0123456789abcdef012345_a";
    static final String VID2 = "ab12cd34ef0123456789abcdef0123ff_b";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File server;
    private File dir;
    private Page page;
    private PolyvVideoInfoModule info;
    private PolyvDownloadModule download;

    @Before
    public void setUp() throws Exception {
        server = temp.newFolder("server");
        dir = temp.newFolder("download");
        new File(server, "videojson").mkdir();
        System.setProperty("polyv.server", server.getPath());
        // The user id matches the vids' prefix. A vid starting "ff" instead gives the
        // no-permission error.
        PolyvSDKClient.getInstance().setConfig("ab12cd34ef", "s", "r", "w");
        PolyvSDKClient.getInstance().setDownloadDir(dir);
        page = new Page();
        info = page.module(PolyvVideoInfoModule.class);
        download = page.module(PolyvDownloadModule.class);
    }

    /** The cloud's info for vid and a file of size bytes at level 1. */
    static void serve(File server, String vid, String json, long size) throws IOException {
        // The file is named for level 1 only, so downloads of other levels find nothing here.
        // setLength sizes it without writing any data.
        FileOutputStream out = new FileOutputStream(new File(server, "videojson/" + vid + ".json"));
        out.write(json.getBytes("UTF-8"));
        out.close();
        RandomAccessFile file = new RandomAccessFile(new File(server, vid.substring(0, 32) + "_1.mp4"), "rw");
        file.setLength(size);
        file.close();
    }

    /**
     * This waits up to 5 s and then requires exactly one result, so a method that answers twice
     * fails the test.
     */
    private JSONObject[] single(PolyvVideoInfoModule module, String method, String args) throws Exception {
        List<JSONObject[]> results = page.call(module, method, args);
        Page.await(results, 1);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private String errorOf(String method, String args) throws Exception {
        return single(info, method, args)[1].getString("msg");
    }

    @Test
    public void videoInfoAnswersDurationAndFileSize() throws Exception {
        // filesize is indexed by level minus one, so level 2 gives 600.
        serve(server, VID, "{\"duration\": \"00:01:40\", \"filesize\": [300, 600], \"status\": 60}", 300);
        assertEquals("00:01:40", single(info, "getDuration", "{\"vid\": \"" + VID + "\"}")[0].getString("duration"));
        assertEquals(600, single(info, "getFileSize", "{\"vid\": \"" + VID + "\", \"level\": 2}")[0].getLong("fileSize"));
    }

    @Test
    public void vidChecksAnswerTheirErrors() throws Exception {
        // The checks run in order: no vid, an uppercase character in the vid, a prefix that does
        // not match the user id, and finally a cleared account.
        assertEquals("请设置vid", errorOf("getDuration", "{}"));
        assertEquals("vid错误", errorOf("getDuration", "{\"vid\": \"AB12cd34ef0123456789abcdef012345_a\"}"));
        assertEquals("没有权限", errorOf("getDuration", "{\"vid\": \"ff12cd34ef0123456789abcdef012345_a\"}"));
        PolyvSDKClient.getInstance().setConfig(null, null, null, null);
        assertEquals("没有设置用户token", errorOf("getFileSize", "{\"vid\": \"" + VID + "\", \"level\": 1}"));
    }

    @Test
    public void levelAndVideoChecksAnswerTheirErrors() throws Exception {
        // Levels 1 to 3 are accepted and 4 is refused. Level 3 passes the range check but finds no
        // entry in the one-element filesize array.
        serve(server, VID, "{\"filesize\": [300], \"status\": 60}", 300);
        assertEquals("请设置码率", errorOf("getFileSize", "{\"vid\": \"" + VID + "\"}"));
        assertEquals("码率错误", errorOf("getFileSize", "{\"vid\": \"" + VID + "\", \"level\": 4}"));
        assertEquals("没有文件大小信息", errorOf("getFileSize", "{\"vid\": \"" + VID + "\", \"level\": 3}"));
        // VID2 has no info file at first. Serving it with status 10, then with status 60 plus
        // outflow, gives each later error in turn.
        assertEquals("video is null", errorOf("getDuration", "{\"vid\": \"" + VID2 + "\"}"));
        serve(server, VID2, "{\"status\": 10}", 0);
        assertEquals("视频未发布 10", errorOf("getDuration", "{\"vid\": \"" + VID2 + "\"}"));
        serve(server, VID2, "{\"status\": 60, \"outflow\": true}", 0);
        assertEquals("error out flow", errorOf("getDuration", "{\"vid\": \"" + VID2 + "\"}"));
    }

    @Test
    public void addDownloaderListsValidVidsAndReportsTheOthers() throws Exception {
        // addDownloader answers once. Accepted vids are keyed in ret and refused vids in err, each
        // with its message.
        List<JSONObject[]> added = page.call(download, "addDownloader",
                "{\"downloadArr\": [{\"vid\": \"" + VID + "\", \"level\": 2}, {\"vid\": \"bad\"}]}");
        assertEquals("ready", added.get(0)[0].getJSONObject(VID).getString("downloadStatus"));
        assertEquals("vid错误", added.get(0)[1].getString("bad"));

        // Adding the same vid again at level 3 is refused, and the first entry stays at level 2.
        added = page.call(download, "addDownloader", "{\"downloadArr\": [{\"vid\": \"" + VID + "\", \"level\": 3}]}");
        assertFalse(added.get(0)[0].has(VID));
        assertTrue(added.get(0)[1].has(VID));

        // A new module instance sees the entry, so the list is not held by the module instance
        // that added it.
        JSONObject listed = page.call(new PolyvDownloadModule(page.webView), "getDownloadList", "{}").get(0)[0]
                .getJSONArray("downloadList").getJSONObject(0);
        assertEquals(VID, listed.getString("vid"));
        assertEquals(2, listed.getInt("level"));
    }

    @Test
    public void startDownloaderCopiesTheFileReportingProgress() throws Exception {
        // The six events are the add's "ready", four progress steps and "finished". The
        // percentages fit 64 KiB steps: 65536/200000 truncates to 32, then 65, 98 and 100.
        serve(server, VID, "{}", 200000);
        List<JSONObject[]> events = page.call(download, "addDownloader", "{\"downloadArr\": [{\"vid\": \"" + VID + "\"}]}");
        page.call(download, "startDownloader", "{\"vid\": \"" + VID + "\"}");
        Page.await(events, 6);
        assertEquals(6, events.size());
        assertEquals(32, events.get(1)[0].getJSONObject(VID).getInt("downloadPercentage"));
        assertEquals(100, events.get(4)[0].getJSONObject(VID).getInt("downloadPercentage"));
        assertEquals("finished", events.get(5)[0].getJSONObject(VID).getString("downloadStatus"));
        // No level was given, so level 1 is downloaded into the download dir under the same file
        // name.
        assertEquals(200000, new File(dir, "ab12cd34ef0123456789abcdef012345_1.mp4").length());
        assertTrue(page.call(download, "downloadedVideoExist", "{\"vid\": \"" + VID + "\", \"level\": 1}").get(0)[0]
                .getBoolean("exist"));
    }

    @Test
    public void progressIsThrottledByTheInterval() throws Exception {
        serve(server, VID, "{}", 200000);
        List<JSONObject[]> events = page.call(download, "addDownloader", "{\"downloadArr\": [{\"vid\": \"" + VID + "\"}]}");
        // A 60 s interval lets only the first "downloading" event through before "finished". The
        // sleep and idle afterwards show that no further event arrives.
        page.call(download, "setDownloadingCallbackIntervalTime", "{\"seconds\": 60}");
        page.call(download, "startALLDownloader", "{}");
        Page.await(events, 3);
        Thread.sleep(100);
        Page.idle();
        assertEquals(3, events.size());
        assertEquals("downloading", events.get(1)[0].getJSONObject(VID).getString("downloadStatus"));
        assertEquals("finished", events.get(2)[0].getJSONObject(VID).getString("downloadStatus"));
    }

    @Test
    public void stopEndsRunningDownloadsAndAMissingFileFails() throws Exception {
        // 64 << 20 is 67108864 bytes, large enough that the stops land while the copy is still
        // running.
        serve(server, VID, "{}", 64 << 20);
        List<JSONObject[]> events = page.call(download, "addDownloader",
                "{\"downloadArr\": [{\"vid\": \"" + VID + "\"}, {\"vid\": \"" + VID2 + "\"}]}");
        page.call(download, "startDownloader", "{\"vid\": \"" + VID + "\"}");
        page.call(download, "stopDownloader", "{\"vid\": \"" + VID + "\"}");
        page.call(download, "startALLDownloader", "{}");
        page.call(download, "stopAllDownloader", "{}");
        Thread.sleep(500);
        Page.idle();
        JSONObject[] failed = null;
        // The add's "ready" event is skipped. Every later event for VID must still be
        // "downloading", and the only other event is VID2's failure, since it has no file on the
        // server.
        for (JSONObject[] event : events.subList(1, events.size())) {
            if (event[0].has(VID)) {
                assertEquals("downloading", event[0].getJSONObject(VID).getString("downloadStatus"));
            } else {
                failed = event;
            }
        }
        // Stopped downloads leave no file in the download dir.
        assertEquals(0, dir.list().length);
        assertEquals("failed", failed[0].getJSONObject(VID2).getString("downloadStatus"));
        assertTrue(failed[1].getString(VID2).startsWith("no such video"));
    }

    @Test
    public void downloadedVideoExistFindsMp4AndM3u8Videos() throws Exception {
        String exist = "{\"vid\": \"" + VID + "\", \"level\": %d}";
        // Nothing exists yet. The level-1 mp4 is then enough for level 1; level 2 is checked only
        // once its playlist and the segment it lists are both in place.
        assertFalse(page.call(download, "downloadedVideoExist", String.format(exist, 1)).get(0)[0].getBoolean("exist"));
        new File(dir, "ab12cd34ef0123456789abcdef012345_1.mp4").createNewFile();
        FileOutputStream playlist = new FileOutputStream(new File(dir, "ab12cd34ef0123456789abcdef012345_2.m3u8"));
        playlist.write("#EXTM3U\nab12cd34ef0123456789abcdef012345_2/0.ts\n".getBytes("UTF-8"));
        playlist.close();
        assertTrue(page.call(download, "downloadedVideoExist", String.format(exist, 1)).get(0)[0].getBoolean("exist"));
        new File(dir, "ab12cd34ef0123456789abcdef012345_2").mkdir();
        new File(dir, "ab12cd34ef0123456789abcdef012345_2/0.ts").createNewFile();
        assertTrue(page.call(download, "downloadedVideoExist", String.format(exist, 2)).get(0)[0].getBoolean("exist"));
    }

    @Test
    public void downloadCallsCheckVidListLevelAndDir() throws Exception {
        // Each call answers at once with an error: a bad vid, a vid not in the list, no level, and
        // no download dir.
        assertEquals("vid错误", page.call(download, "startDownloader", "{\"vid\": \"x\"}").get(0)[1].getString("msg"));
        assertEquals("下载列表没有此视频",
                page.call(download, "stopDownloader", "{\"vid\": \"" + VID + "\"}").get(0)[1].getString("msg"));
        assertEquals("码率错误",
                page.call(download, "downloadedVideoExist", "{\"vid\": \"" + VID + "\"}").get(0)[1].getString("msg"));
        PolyvSDKClient.getInstance().setDownloadDir(null);
        assertEquals("下载目录未设置", page.call(download, "downloadedVideoExist",
                "{\"vid\": \"" + VID + "\", \"level\": 1}").get(0)[1].getString("msg"));
    }

    @Test
    public void deleteRemovesFilesAndListEntries() throws Exception {
        page.call(download, "addDownloader", "{\"downloadArr\": [{\"vid\": \"" + VID + "\"}, {\"vid\": \"" + VID2 + "\"}]}");
        File first = new File(dir, "ab12cd34ef0123456789abcdef012345_1.mp4");
        File second = new File(dir, "ab12cd34ef0123456789abcdef0123ff_1.mp4");
        first.createNewFile();
        second.createNewFile();
        // Deleting VID removes only its file and list entry, so VID2's file and entry stay.
        page.call(download, "deleteVideo", "{\"vid\": \"" + VID + "\"}");
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, page.call(download, "getDownloadList", "{}").get(0)[0].getJSONArray("downloadList").length());

        // deleteAllVideo removes the download dir itself and empties the list.
        page.call(download, "deleteAllVideo", "{}");
        assertFalse(dir.exists());
        assertEquals(0, page.call(download, "getDownloadList", "{}").get(0)[0].getJSONArray("downloadList").length());
    }
}
