/*
 * Covers what the page asks of the app apart from the player and the image cache: device info, the
 * direct-fetch endpoint, the offline screen, remote keys, link handling, video placement,
 * orientation and teardown. Each test launches as a phone or a TV and acts as the page or the
 * system. It then reads the effects from shadows: loaded URLs, evaluated scripts, started intents,
 * toasts, window flags and layout params.
 */
package net.calmedor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 6, 7, 8, 15, 16 and 17: what the page asks of the app besides the player. */
public class WebJobsTest extends AppTest {
    static String direct(String url) {
        // Builds the direct-fetch endpoint URL, with the target percent-encoded as one query
        // value.
        return MainActivity.SITE + "/__direct?url=" + android.net.Uri.encode(url);
    }

    @Test
    public void deviceInfo() throws Exception {
        launch(false);
        // Sets ANDROID_ID directly so the id derived from it can be compared across two values.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "one");
        String id = (String) bridge("deviceId");
        // Six uppercase hex pairs joined by colons, like a MAC address.
        assertTrue(id, id.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(2, Integer.parseInt(id.substring(0, 2), 16) & 3);   // locally administered, unicast
        // Asked again with the same ANDROID_ID, the id must not change.
        assertEquals(id, bridge("deviceId"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "two");
        // A different ANDROID_ID gives a different id.
        assertNotEquals(id, bridge("deviceId"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, bridge("model"));
        assertEquals("1.4.0", bridge("version"));
        assertEquals(true, bridge("canDirect"));
        assertEquals(true, bridge("isPhone"));
        assertEquals(false, bridge("hasFfmpeg"));
        // The second launch replaces activity and page, so isPhone is asked of the TV instance.
        launch(true);
        assertEquals(false, bridge("isPhone"));
    }

    @Test
    public void directFetchFollowsRedirectsWithTheProviderAgent() throws Exception {
        launch(true);
        AtomicReference<String> agent = new AtomicReference<>();
        // Records the User-Agent of the request that finally reaches /ok, to check that it carries
        // the provider agent.
        String base = serve("/ok", x -> {
            agent.set(x.getRequestHeaders().getFirst("User-Agent"));
            answer(200, "text/plain; charset=utf-8", "hi".getBytes()).handle(x);
        });
        // A two-hop chain: /r1 redirects relatively to /r2, which redirects absolutely to /ok.
        serve("/r1", redirect("/r2"));
        serve("/r2", redirect(base + "/ok"));
        WebResourceResponse r = request(direct(base + "/r1"));
        assertEquals(200, r.getStatusCode());
        // The charset parameter is dropped from the MIME type.
        assertEquals("text/plain", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("hi", new String(r.getData().readAllBytes()));
        assertEquals(MainActivity.PROVIDER_UA, agent.get());

        AtomicInteger hops = new AtomicInteger();
        // The handler counts each request before redirecting back to itself.
        serve("/loop", x -> { hops.incrementAndGet(); redirect("/loop").handle(x); });
        // Still redirecting after 6 hops: a WebResourceResponse can't carry a 3xx, so 599.
        assertEquals(599, request(direct(base + "/loop")).getStatusCode());
        assertEquals(6, hops.get());

        // A missing url parameter and a non-http scheme are refused with 400; a refused connection
        // answers 599.
        assertEquals(400, request(MainActivity.SITE + "/__direct?x=1").getStatusCode());
        assertEquals(400, request(direct("ftp://127.0.0.1/a")).getStatusCode());
        assertEquals(599, request(direct("http://127.0.0.1:1/")).getStatusCode());
    }

    static com.sun.net.httpserver.HttpHandler redirect(String to) {
        // A bodiless 302 to the given relative or absolute target.
        return x -> {
            x.getResponseHeaders().set("Location", to);
            x.sendResponseHeaders(302, -1);
            x.close();
        };
    }

    @Test
    public void offlineScreenRetriesTheHomePageAndBackExits() {
        launch(true);
        // An error on a subresource leaves the page alone; only a main-frame error brings up the
        // offline screen.
        page.getWebViewClient().onReceivedError(web, new Request(MainActivity.SITE + "/x.js", false), null);
        assertNull(page.getLastLoadDataWithBaseURL());
        page.getWebViewClient().onReceivedError(web, new Request(MainActivity.HOME_TV, true), null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Retrying"));
        // The retry is posted with a delay; 5 s of looper time is enough for it to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.HOME_TV, page.getLastLoadedUrl());

        page.getWebViewClient().onReceivedError(web, new Request(MainActivity.HOME_TV, true), null);
        // On the offline screen, back finishes the activity without asking the page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysGoToThePage() {
        launch(true);
        // A mapped remote key is consumed and passed to the page's __vemoKey by name.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertTrue(page.getLastEvaluatedJavascript().contains("__vemoKey('red')"));
        int scripts = page.scripts.size();
        // An unmapped key such as A adds no script.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(scripts, page.scripts.size());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.getLastEvaluatedJavascript().contains("__vemoKey('back')"));
        // The page answers back through the evaluation callback: 1 means it handled the key, and 0
        // lets the app finish.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void siteLinksStayAndOthersOpenElsewhere() throws Exception {
        launch(false);
        // Same-site links return false so the WebView loads them itself, and no activity is
        // started.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, new Request(MainActivity.SITE + "/tv/x", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other sites return true and go out as an ACTION_VIEW intent.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, new Request("https://other.example/a", true)));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://other.example/a", i.getDataString());
        // A host that only begins with the site's name is another site.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, new Request(MainActivity.SITE + ".other.example/a", true)));
        assertEquals(MainActivity.SITE + ".other.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // openUrl from the page takes the same intent path.
        bridge("openUrl", "https://other.example/b");
        assertEquals("https://other.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
        // No app for it: the URL shows as a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge("openUrl", "https://other.example/c");
        assertEquals("https://other.example/c", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-mdpi")
    public void videoPlacement() throws Exception {
        launch(false);
        PlayerView video = (PlayerView) root().getChildAt(0);
        // On a phone the rect is ignored and the video fills the screen.
        bridge("setRect", 100.0, 200.0, 640.0, 360.0);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

        launch(true);
        video = (PlayerView) root().getChildAt(0);
        bridge("setRect", 100.0, 200.0, 640.0, 360.0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
        // In this 960x540 layout every rect value comes out halved: 100,200,640,360 give margins
        // 50,100 and a size of 320x180.
        assertEquals("960x540", root().getWidth() + "x" + root().getHeight());
        assertEquals(50, lp.leftMargin);
        assertEquals(100, lp.topMargin);
        assertEquals(320, lp.width);
        assertEquals(180, lp.height);
        // fill maps to ZOOM, wide to FILL, and any other name to FIT.
        bridge("setAspect", "fill");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, video.getResizeMode());
        bridge("setAspect", "wide");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, video.getResizeMode());
        bridge("setAspect", "other");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, video.getResizeMode());
    }

    @Test
    public void phoneOrientation() throws Exception {
        launch(false);
        // Landscape on a phone also means fullscreen with sticky immersive system UI; portrait
        // clears fullscreen again.
        bridge("setOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        bridge("setOrientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        launch(true);
        // A TV stays in sensor landscape whatever the page asks.
        bridge("setOrientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void exitAndLifecycle() throws Exception {
        launch(true);
        // A finished page load and a root layout each send the page a resize event.
        page.getWebViewClient().onPageFinished(web, MainActivity.HOME_TV);
        assertTrue(page.getLastEvaluatedJavascript().contains("new Event('resize')"));
        page.scripts.clear();
        root().layout(0, 0, 100, 100);
        assertTrue(page.scripts.get(0).contains("new Event('resize')"));
        bridge("exit");
        assertTrue(activity.isFinishing());

        launch(true);
        // The URL never answers; the test only needs a player that has been asked to play.
        bridge("load", "http://127.0.0.1:1/a.mp4", 0.0, false);
        ExoPlayer player = player();
        assertTrue(player.getPlayWhenReady());
        // Stopping the activity pauses the player; destroying it releases the player and destroys
        // the WebView.
        controller.stop();
        assertFalse(player.getPlayWhenReady());
        assertEquals(true, bridge("isPaused"));
        controller.destroy();
        assertTrue(player.isReleased());
        assertTrue(page.wasDestroyCalled());
    }
}
