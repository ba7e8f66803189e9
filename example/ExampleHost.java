/*
 * Example host: plays the APICloud engine's part under Robolectric (the Android host) and no more.
 * It opens a page, reads module.json, starts the app delegate, then runs each line of the calls
 * file (-Dcalls, default example/calls.txt): "name.method {json}" calls jsmethod_<method>,
 * "name.property" reads jsget_<property>. Every callback is printed as "name.method ret=... err=...".
 * Secure values come from -Dkeys (default example/key.properties).
 * Run: mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs as a single JUnit test so that the host code gets the Android framework that Robolectric
 * provides. The test passes when every line of the calls file runs without throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Wall-clock milliseconds of the most recent callback, or of the moment runLooper began. The
     * callback lambda writes it and runLooper's loop reads it, so any callback extends the current
     * wait by another 500 ms.
     */
    private long lastCallback;

    @Test
    public void run() throws Exception {
        // the device: storage mounted, every media source plays for 100 s
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second MediaInfo argument is the preparation delay, so prepare completes with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        Properties keys = new Properties();
        // Wrapping the stream in a UTF-8 Reader keeps non-ASCII values intact, because
        // Properties.load on a bare InputStream would decode ISO-8859-1. A missing file throws
        // here, before any page exists.
        try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("keys", "example/key.properties")),
                StandardCharsets.UTF_8)) {
            keys.load(reader);
        }
        // setup() takes the activity through create, start and resume, so it is live before the
        // web view is attached.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(page, keys);
        page.setContentView(webView);

        // classes maps each module's "name" to its class. The delegate is kept apart from that map
        // and is never called as a module.
        Map<String, Class<?>> classes = new HashMap<>();
        ApplicationDelegate delegate = null;
        JSONArray modules = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8))
                .getJSONArray("modules");
        // When several entries are ApplicationDelegates, the last one wins. When there are none,
        // delegate stays null and the onApplicationCreate call below throws NullPointerException.
        for (int i = 0; i < modules.length(); i++) {
            Class<?> type = Class.forName(modules.getJSONObject(i).getString("class"));
            if (ApplicationDelegate.class.isAssignableFrom(type)) {
                delegate = (ApplicationDelegate) type.getConstructor().newInstance();
            } else {
                classes.put(modules.getJSONObject(i).getString("name"), type);
            }
        }
        // The order mirrors app launch: application create, then a drain of the looper so the
        // delegate's posted work runs, then resume of the page.
        delegate.onApplicationCreate(RuntimeEnvironment.getApplication());
        runLooper(page);
        delegate.onActivityResume(page);
        System.out.println("app start: " + delegate.getClass().getName());

        Map<String, UZModule> instances = new HashMap<>();
        // For example, "video.getDuration {"vid":"x"}" gives space 17, call "video.getDuration",
        // name "video", method "getDuration" and args from index 18. A line without a space is a
        // property read. A call without '.' makes substring(0, -1) throw.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            final String call = space < 0 ? line : line.substring(0, space);
            String name = call.substring(0, call.indexOf('.'));
            String method = call.substring(call.indexOf('.') + 1);
            // Each module name is instantiated lazily on first use and then reused, so state
            // carries between lines. A name missing from module.json makes classes.get return null
            // and throws NullPointerException.
            UZModule module = instances.get(name);
            if (module == null) {
                module = (UZModule) classes.get(name).getConstructor(UZWebView.class).newInstance(webView);
                instances.put(name, module);
            }
            if (space < 0) {
                System.out.println(call + " = " + module.getClass().getMethod("jsget_" + method).invoke(module));
                continue;
            }
            // call is final so the lambda can capture it. Each callback prints and refreshes
            // lastCallback, which keeps runLooper waiting.
            UZModuleContext context = new UZModuleContext(call, new JSONObject(line.substring(space + 1)), webView,
                    (ret, err) -> {
                        System.out.println(call + " ret=" + ret + " err=" + err);
                        lastCallback = System.currentTimeMillis();
                    });
            // An exception inside the module arrives wrapped in InvocationTargetException and ends
            // run().
            module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
            // The looper is drained after every call, so a call's callbacks print before the next
            // line runs.
            runLooper(page);
        }

        // onClean is not public on UZModule, so getDeclaredMethod and setAccessible are needed. It
        // runs only for modules that some line actually used.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        for (UZModule module : instances.values()) {
            onClean.invoke(module);
        }
        delegate.onActivityFinish(page);
        page.finish();
    }

    /**
     * Runs the main looper, its clock going with real time, and opens the activities that are
     * started, until no callback has come for half a second.
     */
    private void runLooper(Activity page) throws Exception {
        // Resetting the timestamp gives every run at least 500 ms of looping, even when no
        // callback ever comes.
        lastCallback = System.currentTimeMillis();
        long last = lastCallback;
        while (System.currentTimeMillis() - lastCallback < 500) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // The looper clock advances by the real time elapsed since the previous pass, so
            // delayed messages fall due in step with wall time. For example, a 20 ms sleep that
            // actually took 23 ms advances the clock 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Robolectric only records started activities. Each pass pops at most one of them and
            // builds it with its intent, so its onCreate runs with the right extras. A class that
            // is not an Activity fails in asSubclass.
            Intent intent = shadowOf(page).getNextStartedActivity();
            if (intent != null) {
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                        intent).setup();
                System.out.println("opened " + intent.getComponent().getClassName() + " " + intent.getExtras());
            }
        }
    }
}
