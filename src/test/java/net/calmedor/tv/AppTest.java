/*
 * Base for the app's Robolectric tests, which play the page's side against a real MainActivity.
 * launch runs the activity's full setup, optionally as a TV, and keeps its WebView and that view's
 * Page shadow, which logs each evaluated script. root, player, bridge and request all read these
 * fields, so launch must come first. bridge calls the registered JavaScript interface by
 * reflection and then drains the main looper, request sends a Request through the WebView client,
 * and serve answers the app's downloads from one local HttpServer per test, which is stopped after
 * the test.
 */
package net.calmedor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and plays the page's side: calls on the
 * JS bridge, the WebView client's callbacks, and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {
    /** The WebView's shadow, keeping every script the app runs in the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Kept in call order, so tests read events as the page got them; tests clear it to watch
         * only later scripts.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The base shadow still records the script and its callback, so its getLastEvaluated
            // getters keep working.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    Page page;
    HttpServer server;

    /**
     * The mode is set before setup so it holds while the activity is created; a phone launch
     * leaves it unchanged.
     */
    MainActivity launch(boolean tv) {
        if (tv) shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes the root layout holds the player view at index 0 and the WebView at index 1.
        web = (WebView) root().getChildAt(1);
        page = (Page) shadowOf(web);
        return activity;
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    ExoPlayer player() {
        return (ExoPlayer) ((PlayerView) root().getChildAt(0)).getPlayer();
    }

    /** A call from the page on the bridge the app registered, then the main looper run. */
    Object bridge(String name, Object... args) {
        Object bridge = page.getJavascriptInterface("VemoAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            // Matched by name and argument count only, not by parameter types.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // Lets the call through when the bridge class isn't public.
            m.setAccessible(true);
            try {
                Object r = m.invoke(bridge, args);
                // Runs what the method posted to the main thread before returning, so assertions
                // see its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Runs the main looper, the clock moving stepMs at a time, until the condition holds; false after a minute. */
    static boolean run(long stepMs, BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time, so conditions that wait on server or loader threads get a
        // real minute.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Advances the looper's fake clock, firing delayed messages due within the step; a
            // step of 0 runs only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // A real pause lets background threads make progress between steps.
            Thread.sleep(2);
        }
        return true;
    }

    /** The app's answer to a request the page makes. */
    WebResourceResponse request(String url) {
        return page.getWebViewClient().shouldInterceptRequest(web, new Request(url, false));
    }

    /** A request the WebView hands its client. */
    static class Request implements WebResourceRequest {
        final Uri url;
        final boolean mainFrame;
        Request(String url, boolean mainFrame) { this.url = Uri.parse(url); this.mainFrame = mainFrame; }
        public Uri getUrl() { return url; }
        public boolean isForMainFrame() { return mainFrame; }
        /**
         * Fixed answers: no redirect, no gesture, always GET, and null rather than empty headers.
         */
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return null; }
    }

    /** A local server on 127.0.0.1; its address as http://127.0.0.1:PORT. */
    String serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {   // handlers may hang: daemons
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        // Contexts match by path prefix, and creating the same path twice throws, so each path is
        // registered once per test.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpHandler answer(int code, String type, byte[] body) {
        return x -> {
            x.getResponseHeaders().set("Content-Type", type);
            // -1 tells HttpServer there is no body; any other length is sent as the exact content
            // length.
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        };
    }

    @After
    public void stopServer() {
        // stop(0) closes without waiting, so handlers that never answer can't hold it up.
        if (server != null) server.stop(0);
    }
}
