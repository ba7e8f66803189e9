/*
 * Tests the upload and record modules and the recording screen under Robolectric. Upload tests
 * point polyv.server at a temporary folder, set an account and check the progress and success
 * events against the files written under server/upload. The record test takes the intent that the
 * module started, builds RecordActivity from it and presses its button twice, checking the shadow
 * recorder and camera. Argument checks are asserted from the immediate error answers.
 */
package com.dorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;

import com.dorrobex.module.PolyvRecordModule;
import com.dorrobex.module.PolyvUploadModule;
import com.dorrobex.polyv.RecordActivity;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 (upload) and 9 (record). */
@RunWith(RobolectricTestRunner.class)
public class UploadRecordTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void uploadSendsTheFileReportingProgressThenSuccess() throws Exception {
        File server = temp.newFolder("server");
        System.setProperty("polyv.server", server.getPath());
        PolyvSDKClient.getInstance().setConfig("ab12cd34ef", "s", "r", "w");
        // 100000 bytes give two progress events when sent in 64 KiB steps: 65536, then 100000.
        RandomAccessFile file = new RandomAccessFile(new File(temp.getRoot(), "v.mp4"), "rw");
        file.setLength(100000);
        file.close();
        Page page = new Page();
        PolyvUploadModule upload = page.module(PolyvUploadModule.class);
        List<JSONObject[]> results = page.call(upload, "upload", "{\"saveDir\": \"" + temp.getRoot()
                + "\", \"fileName\": \"v.mp4\", \"uploadTitle\": \"t\", \"uploadDesc\": \"d\"}");
        Page.await(results, 3);

        // Event types are compared with the module's own code properties rather than fixed
        // numbers.
        assertEquals(upload.jsget_uploadProgressCode(), results.get(0)[0].getInt("type"));
        assertEquals(65536, results.get(0)[0].getLong("progress"));
        assertEquals(100000, results.get(1)[0].getLong("progress"));
        assertEquals(100000, results.get(1)[0].getLong("total"));
        assertEquals(upload.jsget_uploadSuccessCode(), results.get(2)[0].getInt("type"));
        // Each upload gets a folder named like a vid: the user id, 22 lowercase letters or digits,
        // "_" and one character. The folder holds the file and info.json with the title.
        File[] received = new File(server, "upload").listFiles();
        assertTrue(received[0].getName().matches("ab12cd34ef[0-9a-z]{22}_[0-9a-z]"));
        assertEquals(100000, new File(received[0], "v.mp4").length());
        assertEquals("t", new JSONObject(new String(Files.readAllBytes(new File(received[0], "info.json").toPath()),
                "UTF-8")).getString("title"));

        // a file that is not there answers the uploader's failure
        results = page.call(upload, "upload", "{\"saveDir\": \"" + temp.getRoot()
                + "\", \"fileName\": \"none.mp4\", \"uploadTitle\": \"t\"}");
        // A missing file gives a single error answer carrying both msg and code.
        Page.await(results, 1);
        assertEquals("上传失败", results.get(0)[1].getString("msg"));
        assertTrue(results.get(0)[1].has("code"));
    }

    @Test
    public void uploadGoesOnWhenThePageIsCleanedMeanwhile() throws Exception {
        File server = temp.newFolder("server");
        System.setProperty("polyv.server", server.getPath());
        PolyvSDKClient.getInstance().setConfig("ab12cd34ef", "s", "r", "w");
        Files.write(new File(temp.getRoot(), "v.mp4").toPath(), new byte[1000]);
        // PausedExecutorService holds AsyncTask work until runAll, so onClean runs before the
        // upload has started.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Page page = new Page();
        PolyvUploadModule upload = page.module(PolyvUploadModule.class);
        page.call(upload, "upload", "{\"saveDir\": \"" + temp.getRoot()
                + "\", \"fileName\": \"v.mp4\", \"uploadTitle\": \"t\"}");
        // onClean is not public, so it is called reflectively, as the engine would on closing the
        // page.
        ReflectionHelpers.callInstanceMethod(upload, "onClean");
        tasks.runAll();
        long end = System.currentTimeMillis() + 5000;
        // The loop waits up to 5 s for the upload folder to hold two entries, the file and
        // info.json, showing that the cleaned module still finished the upload.
        while (server.list().length == 0 || new File(server, "upload").listFiles()[0].list().length < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void uploadAndRecordCheckTheirArguments() throws Exception {
        Page page = new Page();
        PolyvUploadModule upload = page.module(PolyvUploadModule.class);
        // upload checks saveDir, fileName and uploadTitle in that order; record checks saveDir,
        // then fileName. Each answers at once.
        assertEquals("目录错误", page.call(upload, "upload", "{}").get(0)[1].getString("msg"));
        assertEquals("文件名错误", page.call(upload, "upload", "{\"saveDir\": \"d\"}").get(0)[1].getString("msg"));
        assertEquals("标题不能为null",
                page.call(upload, "upload", "{\"saveDir\": \"d\", \"fileName\": \"f\"}").get(0)[1].getString("msg"));
        PolyvRecordModule record = page.module(PolyvRecordModule.class);
        assertEquals("保存路径错误", page.call(record, "record", "{}").get(0)[1].getString("msg"));
        assertEquals("文件名错误", page.call(record, "record", "{\"saveDir\": \"d\"}").get(0)[1].getString("msg"));
    }

    @Test
    public void recordOpensTheScreenThatRecordsIntoDirAndFileName() throws Exception {
        Page page = new Page();
        File dir = new File(temp.getRoot(), "videos");
        // The videos folder does not exist yet; the screen creates it when recording starts.
        page.call(page.module(PolyvRecordModule.class), "record", "{\"saveDir\": \"" + dir + "\", \"fileName\": \"r.mp4\"}");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built with the started intent so that getIntent returns the dir and
        // fileName extras.
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        android.view.View button = screen.get().findViewById(UZResourcesIDFinder.getResIdID("record"));
        button.performClick();
        // The recorder field is private, so it is read reflectively to reach its shadow.
        MediaRecorder recorder = ReflectionHelpers.getField(screen.get(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(new File(dir, "r.mp4").getAbsolutePath(), shadow.getOutputPath());
        assertTrue(dir.isDirectory());

        // The second press releases the recorder and the camera and finishes the screen.
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertTrue(shadowOf(shadow.getCamera()).isReleased());
        assertTrue(screen.get().isFinishing());
    }
}
