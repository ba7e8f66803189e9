/*
 * Tests app start, account setup and callback threading by driving EasDelegate and the modules
 * under Robolectric, then checking the PolyvSDKClient singleton, the shadow application and shown
 * dialogs. Modules are called through Page, which builds a resumed activity with a UZWebView
 * holding the given secure values. The singleton's download dir and account are cleared before
 * each test, so every assertion sees only what that test's own calls set.
 */
package com.dorrobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.dorrobex.event.EasDelegate;
import com.dorrobex.module.PolyvConfigModule;
import com.dorrobex.module.PolyvVideoInfoModule;
import com.dorrobex.polyv.PolyvDemoService;
import com.easefun.polyvsdk.PolyvSDKClient;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 (app start), 2 (set account) and 15 (engine helpers). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Robolectric application; its shadow records the services started and stopped, which the
     * tests pop and check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The client is a singleton, so without this reset a dir or account from an earlier test
        // would satisfy or break these assertions.
        PolyvSDKClient.getInstance().setDownloadDir(null);
        PolyvSDKClient.getInstance().setConfig(null, null, null, null);
    }

    @Test
    public void appStartSetsDownloadDirAndFinishStopsService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EasDelegate delegate = new EasDelegate();
        delegate.onApplicationCreate(app);
        // The looper is idled so that work the delegate posted during create has run before the
        // checks.
        Page.idle();
        File dir = new File(Environment.getExternalStorageDirectory(), "polyvdownload");
        assertEquals(dir.getAbsolutePath(), PolyvSDKClient.getInstance().getDownloadDir().getAbsolutePath());
        // The directory is actually created on storage, not only recorded in the client.
        assertTrue(dir.isDirectory());
        assertEquals(PolyvDemoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Finishing any activity, here a fresh page, is enough to stop the service.
        delegate.onActivityFinish(new Page().activity);
        assertEquals(PolyvDemoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutStorageTheNextActivityShowsTheNoticeAndNoDirIsSet() {
        // With storage removed, create shows nothing; the notice waits for the next resumed
        // activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        EasDelegate delegate = new EasDelegate();
        delegate.onApplicationCreate(app);
        Page.idle();
        Page page = new Page();
        delegate.onActivityResume(page.activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's context is a ContextWrapper around the page's activity, which proves the
        // notice was shown on the resumed page.
        assertSame(page.activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertTrue(dialog.isShowing());
        assertEquals("没有SD卡，不能使用缓存功能", shadowOf(dialog).getMessage().toString());
        assertNull(PolyvSDKClient.getInstance().getDownloadDir());
    }

    @Test
    public void setConfigTakesThePlainValues() throws Exception {
        // Secure values come in key/value pairs, so "userid" maps to "ab12cd34ef". setConfig
        // receives empty args and reads the account from the web view's keys.
        Page page = new Page("userid", "ab12cd34ef", "secretkey", "s", "readtoken", "r", "writetoken", "w");
        page.call(page.module(PolyvConfigModule.class), "setConfig", "{}");
        assertEquals("ab12cd34ef", PolyvSDKClient.getInstance().getUserId());
    }

    @Test
    public void setConfigDecryptsTheConfigStringAndAWrongKeyLeavesNoAccount() throws Exception {
        // The config is AES-CBC with PKCS5 padding, a 16-byte key and IV, then Base64 without line
        // breaks. The plaintext is four comma-separated values, the first being the user id.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes("UTF-8")));
        String config = Base64.encodeToString(cipher.doFinal("ab12cd34ef,s,r,w".getBytes("UTF-8")), Base64.NO_WRAP);

        Page page = new Page("config", config, "aeskey", "0123456789abcdef", "iv", "fedcba9876543210");
        page.call(page.module(PolyvConfigModule.class), "setConfig", "{}");
        assertEquals("ab12cd34ef", PolyvSDKClient.getInstance().getUserId());

        // Only the key's last character differs. Because the user id set by the previous call is
        // null afterwards, a config that fails to decrypt also clears an account already set.
        page = new Page("config", config, "aeskey", "0123456789abcdeX", "iv", "fedcba9876543210");
        page.call(page.module(PolyvConfigModule.class), "setConfig", "{}");
        assertNull(PolyvSDKClient.getInstance().getUserId());
    }

    @Test
    public void callbacksFromOtherThreadsArriveOnTheMainThread() throws Exception {
        // An account is set so the call gets past its account check. Only the thread of the answer
        // is checked, not its content.
        PolyvSDKClient.getInstance().setConfig("ab12cd34ef", "s", "r", "w");
        Page page = new Page();
        final List<Thread> threads = new ArrayList<Thread>();
        // the video info is read on a thread of the module's own
        new PolyvVideoInfoModule(page.webView).jsmethod_getDuration(new UZModuleContext("getDuration",
                new JSONObject("{\"vid\": \"ab12cd34ef00000000000000000000ff_a\"}"), page.webView,
                new UZModuleContext.Callback() {
                    @Override
                    public void onResult(JSONObject ret, JSONObject err) {
                        threads.add(Thread.currentThread());
                    }
                }));
        // await keeps idling the main looper, so a result posted from the module's thread is
        // delivered and recorded.
        Page.await(threads, 1);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
