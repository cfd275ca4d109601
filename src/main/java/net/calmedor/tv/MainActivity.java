/*
 * Hosts the site's web interface in a transparent WebView stacked above a native Media3 player and
 * wires the two together in both directions. The page calls Bridge methods from the WebView's own
 * thread. Methods that touch views or the player post their work to the main looper, while reads
 * return volatile snapshots kept current by the ticker, the player listener and readTracks.
 * Playback flows load → open → ensurePlayer, and the listener, watchdog and recover paths all
 * reopen the same curUrl through open, sharing the netRetries and recoveries counters that load
 * resets. The WebViewClient answers the page's same-origin direct-fetch and image URLs natively
 * and keeps navigation inside the site.
 */
package net.calmedor.tv;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vemo player: the web UI runs in a WebView on top of a native ExoPlayer view.
 * The page drives playback through the "VemoAndroid" JS bridge and receives
 * player events via window.__vemoNative. A stall watchdog (frozen frames,
 * endless buffering) reopens the stream, switching to software video decoders
 * from the second attempt.
 */
public class MainActivity extends Activity {
    // User-agent sent to stream providers (player and direct fetches).
    static final String PROVIDER_UA = "VLC/3.0.20 LibVLC/3.0.20";
    /**
     * Start page, replaced in onCreate by the TV or phone variant; both the first load and the
     * offline retry in showOffline load it.
     */
    private String home = HOME_TV;
    static final String SITE = "https://vemo.example";
    static final String HOME_TV = "https://vemo.example/tv/";
    static final String HOME_PHONE = "https://vemo.example/tv/m/";
    /**
     * Overwritten by detectTv in onCreate before anything reads it. It gates the phone-only
     * orientation handling and the 1920x1080 rect mapping in setRect.
     */
    private boolean isTv = true;

    private WebView web;
    private FrameLayout root;
    private ExoPlayer player;
    private PlayerView playerView;

    // stall recovery
    private String curUrl;
    /**
     * Whether curUrl was opened as live. Live reopens always restart at the default (live)
     * position instead of the last playback position.
     */
    private boolean curLive;
    /**
     * Watchdog-driven reopens since the last load. The second and third switch to software
     * decoders, and the fourth gives up with an error event.
     */
    private int recoveries = 0;
    /**
     * The two tick counters count consecutive one-second watchdog ticks. netRetries is shared by
     * the ENDED and onPlayerError reopen paths, is capped at 8 and is cleared by load or by 30 s
     * of steady READY.
     */
    private int frozenTicks = 0, bufferTicks = 0, netRetries = 0;
    /**
     * -1 means no sample taken since open, so the first watchdog tick after a reopen cannot count
     * as a frozen frame.
     */
    private long lastRendered = -1, lastPos = -1;
    /**
     * Volatile because the codec selector reads it when decoders are queried, which happens on the
     * player's playback thread and not on the main thread where recover sets it.
     */
    private volatile boolean softDecode = false;
    private boolean ffmpeg = false;
    /**
     * Built once in ensurePlayer and reused by open for HLS sources, so open must call
     * ensurePlayer before touching it.
     */
    private DataSource.Factory dataSources;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ImageCache images;

    // What the JS bridge reads back (kept current from the player callbacks).
    private volatile long posMs = 0, durMs = 0;
    private volatile boolean paused = false;
    /**
     * Preformatted JSON strings handed to the page as-is; stopPlayer resets them to these empty
     * defaults.
     */
    private volatile String audioJson = "[]", textJson = "[]", videoJson = "[]", nowJson = "{}";
    /**
     * Each entry is {Tracks.Group, track index within the group, height}; the list position is the
     * index the page passes to setQuality.
     */
    private final List<Object[]> videoTracks = new ArrayList<>();
    /**
     * Entries here and in textTracks are {Tracks.Group, track index}; list positions match the
     * "index" values in audioJson and textJson.
     */
    private final List<Object[]> audioTracks = new ArrayList<>();
    private final List<Object[]> textTracks  = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        images = new ImageCache(this);
        // Keep the screen on during playback.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ONE APK: detect TV vs phone and load the matching site. The phone build
        // shows a status bar; the TV build is landscape.
        isTv = detectTv();
        home = isTv ? HOME_TV : HOME_PHONE;
        if (isTv) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // The phone window leaves fullscreen so the status bar shows. ADJUST_RESIZE shrinks
            // the window for the soft keyboard, which changes the root size and so triggers the
            // resize listener below.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getWindow().setStatusBarColor(android.graphics.Color.parseColor("#0B0B0D"));
            getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#0B0B0D"));
            // Portrait is the default UI; the web toggles landscape via
            // VemoAndroid.setOrientation() while the player is open.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The native video surface sits BELOW the page; the page floats on top and
        // becomes transparent whenever playback is active.
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setFocusable(false);
        // Hidden until open shows it, and hidden again by stopPlayer, so the black root shows
        // under the page when nothing plays.
        playerView.setVisibility(View.GONE);
        root.addView(playerView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        // A transparent WebView lets the player beneath show through wherever the page's own
        // content is transparent.
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Viewport + zoom: lay the page out at the real view width, unscaled.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Keep the default WebView user-agent and only append the app tag.
        s.setUserAgentString(s.getUserAgentString() + " VemoAndroid/1.4.0");
        // Native bridge for the player, image prefetch and device id.
        web.addJavascriptInterface(new Bridge(), "VemoAndroid");
        // A plain WebChromeClient is enough for the page's default dialogs and console handling.
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new Client());
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Re-dispatch a resize event to the page whenever the root view changes size.
        root.addOnLayoutChangeListener((v, l, t, r, bb, ol, ot, orr, ob) -> {
            // Only a real change in width or height re-dispatches; a layout pass that keeps the
            // same size is ignored.
            if ((r - l) != (orr - ol) || (bb - t) != (ob - ot)) fitPage();
        });
        // Load failures for this main-frame request reach Client.onReceivedError, which swaps in
        // the offline screen.
        web.loadUrl(home);
        web.requestFocus();
    }

    /**
     * True while the local offline screen is shown. It suppresses emit, fitPage and key
     * forwarding, and is cleared by the retry timer or when an http(s) page starts.
     */
    private boolean pageFailed = false;

    /**
     * Direct-fetch endpoint: the page asks the app to request a provider URL
     * with the provider user-agent; redirects are followed by hand (up to 6 hops)
     * and the answer is returned with permissive CORS headers.
     */
    private WebResourceResponse direct(String url) {
        // Returning null for any other URL lets shouldInterceptRequest fall through to the image
        // check and normal loading.
        if (url == null || !url.startsWith(SITE + "/__direct?")) return null;
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        HttpURLConnection c = null;
        try {
            // getQueryParameter decodes the percent-encoded target. A missing parameter or a
            // non-http(s) scheme gets a 400 with an empty body.
            String target = Uri.parse(url).getQueryParameter("url");
            if (target == null || !(target.startsWith("http://") || target.startsWith("https://")))
                return new WebResourceResponse("text/plain", "utf-8", 400, "Bad Request", h,
                        new ByteArrayInputStream(new byte[0]));

            // Redirects are followed manually on fresh connections so the provider user-agent and
            // Accept header go out on every hop. A relative Location is resolved against the
            // current target.
            for (int hops = 0; hops < 6; hops++) {
                c = (HttpURLConnection) new URL(target).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(20000);
                c.setReadTimeout(120000);
                c.setRequestProperty("User-Agent", PROVIDER_UA);
                c.setRequestProperty("Accept", "*/*");
                int code = c.getResponseCode();
                // Only a 3xx that carries a Location header is followed; any other status,
                // including a 3xx without Location, ends the loop with that connection kept in c.
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    target = new URL(new URL(target), c.getHeaderField("Location")).toString();
                    c.disconnect();
                    continue;
                }
                break;
            }
            // Status and reason are read from the last connection the loop left in c.
            int code = c.getResponseCode();
            String reason = c.getResponseMessage();
            // Falls back to a fixed phrase because WebResourceResponse rejects an empty reason
            // phrase.
            if (reason == null || reason.trim().isEmpty()) reason = code >= 400 ? "Error" : "OK";
            InputStream in;
            // For 4xx/5xx the error stream is returned so the page sees the provider's error body.
            // A null or throwing stream becomes an empty body.
            try {
                in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            } catch (Exception ignored) {
                in = null;
            }
            if (in == null) in = new ByteArrayInputStream(new byte[0]);
            String type = c.getContentType();
            // Content-type parameters are dropped, for example "video/mp2t; charset=x" becomes
            // "video/mp2t"; a missing type becomes generic binary.
            if (type == null) type = "application/octet-stream"; else type = type.split(";")[0].trim();
            return new WebResourceResponse(type, "utf-8", code, reason, h, in);
        } catch (Exception e) {
            // Any exception in parsing, connecting or reading ends up here as status 599, with the
            // exception message as the body; String.valueOf turns a null message into the text
            // "null".
            if (c != null) c.disconnect();
            return new WebResourceResponse("text/plain", "utf-8", 599, "Network Error", h,
                    new ByteArrayInputStream(String.valueOf(e.getMessage()).getBytes()));
        }
    }

    /** TV = TV UI mode, Leanback/television feature, Fire TV, or no touchscreen. */
    private boolean detectTv() {
        try {
            android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
            // The UI-mode check is wrapped because the service lookup may fail. A television UI
            // mode decides immediately.
            if (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Exception ignored) {}
        android.content.pm.PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature("android.software.leanback") || pm.hasSystemFeature("android.hardware.type.television")) return true;
        if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true;
        // Last resort: a device without a touchscreen is treated as a TV.
        return !pm.hasSystemFeature("android.hardware.touchscreen");
    }

    /** Open an external URL in another app; on failure show the URL as a toast. */
    private void openExternal(String url) {
        try {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(url));
            // NEW_TASK keeps the opened app out of this activity's task.
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            // Thrown when no app can handle the URL; the toast at least shows it to the user.
            android.widget.Toast.makeText(this, url, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Phone build: landscape goes immersive fullscreen, anything else back to portrait. */
    private void setPhoneOrientation(String mode) {
        // TV ignores the request entirely; orientation there stays sensor landscape from onCreate.
        if (isTv) return;
        android.view.View d = getWindow().getDecorView();
        // Only the exact string "landscape" goes immersive. Any other value, including null,
        // restores the portrait window with system bars.
        if ("landscape".equals(mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            d.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            d.setSystemUiVisibility(0);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void fitPage() {
        // Skipped while the offline screen is up because that page has no listener for the event.
        if (web != null && !pageFailed)
            web.evaluateJavascript("try{window.dispatchEvent(new Event('resize'))}catch(e){}", null);
    }

    /** Page didn't load → local offline screen, retry in 5 s. */
    private void showOffline() {
        // Repeated main-frame errors while offline do not stack extra retries or reload the
        // offline page.
        if (pageFailed) return;
        pageFailed = true;
        // With a null base URL the page does not start with "http", so onPageStarted leaves
        // pageFailed set while this screen is shown.
        web.loadDataWithBaseURL(null,
            "<html><body style='margin:0;background:#0e0e12;color:#eee;font-family:sans-serif;"
            + "display:flex;align-items:center;justify-content:center;height:100vh;text-align:center'>"
            + "<div><div style='font-size:44px;color:#C9A55E;letter-spacing:6px'>VEMO</div>"
            + "<p style='font-size:22px'>Can't reach the Vemo server. Check your internet connection.</p>"
            + "<p style='font-size:22px' dir='rtl'>تعذر الاتصال بالسيرفر. تأكد من اتصال الإنترنت.</p>"
            + "<p style='font-size:16px;color:#999'>Retrying…</p></div></body></html>",
            "text/html", "utf-8", null);
        // After 5 s the site is reloaded unless an http page already cleared the flag. If it fails
        // again, showOffline runs again, so the retry repeats every 5 s.
        main.postDelayed(new Runnable() { public void run() {
            if (pageFailed) { pageFailed = false; web.loadUrl(home); }
        } }, 5000);
    }

    // ---- remote / keyboard → web menu ----------------------------------------

    private static String keyName(int kc) {
        // Maps remote keys to the names the page's __vemoKey expects. MENU and INFO both map to
        // "info", and channel up/down share names with media next/previous; unmapped keys return
        // null.
        switch (kc) {
            case KeyEvent.KEYCODE_BACK:        return "back";
            case KeyEvent.KEYCODE_MENU:        return "info";
            case KeyEvent.KEYCODE_LAST_CHANNEL: return "prev";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "playpause";
            case KeyEvent.KEYCODE_MEDIA_PLAY:  return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_STOP:  return "stop";
            case KeyEvent.KEYCODE_MEDIA_REWIND:return "rw";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "ff";
            case KeyEvent.KEYCODE_PROG_RED:    return "red";
            case KeyEvent.KEYCODE_PROG_GREEN:  return "green";
            case KeyEvent.KEYCODE_PROG_YELLOW: return "yellow";
            case KeyEvent.KEYCODE_PROG_BLUE:   return "blue";
            case KeyEvent.KEYCODE_CHANNEL_UP:  case KeyEvent.KEYCODE_MEDIA_NEXT:     return "chup";
            case KeyEvent.KEYCODE_CHANNEL_DOWN:case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "chdown";
            case KeyEvent.KEYCODE_INFO:        return "info";
            default: return null;
        }
    }

    /**
     * Unmapped keys follow the normal dispatch path, so D-pad navigation still reaches the
     * WebView's focus handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        String k = keyName(e.getKeyCode());
        if (k == null) return super.dispatchKeyEvent(e);
        // Only the first ACTION_DOWN is forwarded. Auto-repeats and key-ups of mapped keys are
        // consumed by the return below without reaching the page.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            if (pageFailed) {
                if ("back".equals(k)) finish();   // offline screen: BACK exits
                return true;
            }
            // The page's handler reports "1" when it exists; without it BACK exits.
            web.evaluateJavascript(
                "(window.__vemoKey ? (__vemoKey('" + k + "'), 1) : 0)",
                new ValueCallback<String>() { public void onReceiveValue(String v) {
                    if ("back".equals(k) && !"1".equals(v)) finish();
                } });
        }
        return true; // mapped keys are handled by the web UI
    }

    // ---- native player -------------------------------------------------------

    /**
     * Use NextLib's FFmpeg-backed renderers factory when it is on the classpath
     * (loaded reflectively), otherwise the default renderers.
     */
    private DefaultRenderersFactory makeRenderers() {
        // Candidate class names are tried in order, and the first one that constructs with a
        // Context and is a DefaultRenderersFactory is used.
        String[] cls = {
            "io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory",
            "io.github.anilbeesetti.nextlib.media3ext.NextRenderersFactory",
            "io.github.anilbeesetti.nextlib.media3ext.renderer.NextRenderersFactory",
        };
        for (String c : cls) {
            try {
                // Throwable also catches missing classes and linkage errors, so an absent or
                // incompatible library just moves on to the next name.
                Object o = Class.forName(c).getConstructor(android.content.Context.class).newInstance(this);
                if (o instanceof DefaultRenderersFactory) { ffmpeg = true; return (DefaultRenderersFactory) o; }
            } catch (Throwable ignored) {}
        }
        // ffmpeg is reported to the page through Bridge.hasFfmpeg.
        ffmpeg = false;
        return new DefaultRenderersFactory(this);
    }

    private void ensurePlayer() {
        // Builds the player once; stopPlayer keeps it for reuse, and only onDestroy releases it.
        if (player != null) return;
        // Provider user-agent and cross-protocol redirects for all player requests.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(PROVIDER_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // TS extractor: allow non-IDR keyframes and detect access units.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
            .setConstantBitrateSeekingEnabled(true);
        // DefaultDataSource sends http(s) URIs to the provider-UA factory and serves local schemes
        // itself.
        dataSources = new DefaultDataSource.Factory(this, http);
        DefaultMediaSourceFactory mediaSources = new DefaultMediaSourceFactory(dataSources, extractors);

        // Default decoder order; once softDecode is set, software video decoders
        // are tried before hardware ones.
        MediaCodecSelector decoderOrder = new MediaCodecSelector() {
            // Runs each time decoders are queried. For video with softDecode set, a list such as
            // [hwA, swB, hwC] becomes [swB, hwA, hwC], with relative order kept within each group.
            // Audio and the normal case get the default list.
            @Override public java.util.List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
                java.util.List<MediaCodecInfo> infos = new java.util.ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder));
                if (softDecode && MimeTypes.isVideo(mimeType)) {
                    java.util.List<MediaCodecInfo> sw = new java.util.ArrayList<>(), hw = new java.util.ArrayList<>();
                    for (MediaCodecInfo i : infos) (i.softwareOnly ? sw : hw).add(i);
                    sw.addAll(hw); return sw;
                }
                return infos;
            }
        };
        // Decoder fallback lets the renderer try the next codec in the selector's list when
        // initialisation fails. Extension mode ON lets extension renderers be used after the
        // platform decoders.
        DefaultRenderersFactory renderers = makeRenderers().setMediaCodecSelector(decoderOrder).setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // 30 s min / 90 s max buffer, 1.5 s to start, 4 s after a rebuffer; no back buffer.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(30000, 90000, 1500, 4000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0, false)
            .build();

        // Arguments: 4 s of buffer before switching up, switching down allowed with up to 25 s
        // buffered, 25 s kept after discarding, and 85 % of the measured bandwidth usable.
        DefaultTrackSelector selector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory(4000, 25000, 25000, 0.85f));
        // An unbounded viewport keeps the view size from capping resolution. The exceed flags let
        // a track still be chosen when none fits the reported capabilities or constraints.
        selector.setParameters(selector.buildUponParameters().setViewportSize(Integer.MAX_VALUE, Integer.MAX_VALUE, true).setExceedRendererCapabilitiesIfNecessary(true).setExceedVideoConstraintsIfNecessary(true).setExceedAudioConstraintsIfNecessary(true).build());

        // Start with a 12 Mbit/s bandwidth estimate.
        DefaultBandwidthMeter bw = new DefaultBandwidthMeter.Builder(this).setInitialBitrateEstimate(12000000L).build();

        player = new ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(mediaSources).setLoadControl(load).setTrackSelector(selector)
            .setBandwidthMeter(bw).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                if (s == Player.STATE_BUFFERING) emit("buffering", null);
                else if (s == Player.STATE_READY && player.getPlayWhenReady()) {
                    // Reset the retry budget once playback has stayed READY for 30 s.
                    main.postDelayed(new Runnable() { public void run() {
                        // Deferred check: netRetries is cleared only if the player is still READY
                        // 30 s later, so a stream that keeps failing within 30 s exhausts its 8
                        // retries.
                        if (player != null && player.getPlaybackState() == Player.STATE_READY) netRetries = 0;
                    } }, 30000);
                    emit("playing", null);
                }
                else if (s == Player.STATE_ENDED) {
                    // A live stream that ends is reopened with bounded, growing delays.
                    if (curLive && curUrl != null && netRetries < 8) {
                        netRetries++;
                        emit("buffering", null);
                        main.postDelayed(new Runnable() { public void run() {
                            // Rechecked when the timer fires because stopPlayer or a new load may
                            // have changed curUrl in the meantime.
                            if (curUrl != null && curLive) { player.stop(); open(curUrl, 0, true); }
                        } }, 300L * netRetries);
                    } else {
                        emit("ended", null);
                    }
                }
            }
            @Override public void onIsPlayingChanged(boolean p) {
                // paused follows playWhenReady, not isPlaying, so buffering while playback is
                // wanted does not count as paused.
                paused = !player.getPlayWhenReady();
                if (p) emit("playing", null);
            }
            @Override public void onPlayerError(PlaybackException error) {
                // Fell behind the live window: jump back to the live position.
                if (isBehindLiveWindow(error)) {
                    // Rejoins at the live default position without consuming a netRetries slot.
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                // IO errors (and parsing errors on live streams) reopen the stream
                // with bounded, growing delays; past the cap they are reported.
                if ((error.errorCode >= 2000 && error.errorCode < 3000)
                        || (curLive && error.errorCode >= 3000 && error.errorCode < 4000)) {
                    if (curUrl != null && netRetries < 8) {
                        netRetries++;
                        // VOD resumes where it failed; live restarts at the default live position.
                        final long pos = curLive ? 0 : Math.max(0, player.getCurrentPosition());
                        emit("buffering", null);
                        main.postDelayed(new Runnable() { public void run() {
                            if (curUrl != null) { player.stop(); open(curUrl, pos, curLive); }
                        } }, Math.min(4000L, 700L * netRetries));
                        return;
                    }
                }
                // Other errors, and retryable ones past the cap, reach the page as {"media": code,
                // "msg": code name}. A JSON failure still sends a bare media 0.
                try {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("media", error.errorCode);
                    o.put("msg", error.getErrorCodeName());
                    emit("error", o.toString());
                } catch (Exception ex) { emit("error", "{\"media\":0}"); }
            }
            // Track lists are rebuilt before "tracks" is emitted, so the page's follow-up tracks()
            // or qualities() calls see the new JSON.
            @Override public void onTracksChanged(Tracks t) { readTracks(t); emit("tracks", null); }
            @Override public void onVideoSizeChanged(VideoSize s) { updateNow(); emit("video", nowJson); }
        });
        startTicker();
    }

    /** True for BEHIND_LIVE_WINDOW errors; walks the cause chain. */
    private static boolean isBehindLiveWindow(PlaybackException e) {
        // The code check catches wrapped errors. The cause walk covers a BehindLiveWindowException
        // that arrives under another code.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return true;
        for (Throwable c = e.getCause(); c != null; c = c.getCause())
            if (c instanceof androidx.media3.exoplayer.source.BehindLiveWindowException) return true;
        return false;
    }

    private boolean ticking = false;
    private void startTicker() {
        // The guard keeps repeated ensurePlayer calls from starting parallel tick loops.
        if (ticking) return; ticking = true;
        main.post(new Runnable() { public void run() {
            // Ends the loop once onDestroy has cleared the player; normally
            // removeCallbacksAndMessages has already dropped it.
            if (player == null) { ticking = false; return; }
            posMs = Math.max(0, player.getCurrentPosition());
            long d = player.getDuration();
            // Live or unknown durations report 0, which is also the reset value used by open and
            // stopPlayer.
            durMs = (d == C.TIME_UNSET || player.isCurrentMediaItemLive()) ? 0 : d;
            paused = !player.getPlayWhenReady();
            // "time" carries seconds: posMs 12500 is sent as 12.5, and only while actually
            // playing.
            if (player.isPlaying()) emit("time", String.valueOf(posMs / 1000.0));
            main.postDelayed(this, 500);
        }});
    }

    private void load(String url, long startMs, boolean isLive) {
        // load starts a new stream: it resets both retry budgets and hardware decoding, then
        // restarts the watchdog. Internal reopens call open directly and keep these counters.
        curUrl = url; curLive = isLive;
        recoveries = 0; softDecode = false; netRetries = 0;
        startWatchdog();
        open(url, startMs, isLive);
    }

    /** Open/reopen the stream at startMs; live streams get a 10 s target offset. */
    private void open(String url, long startMs, boolean isLive) {
        ensurePlayer();
        // A reopen starts the frozen and buffering detection from scratch, so stall time before
        // the reopen does not carry over.
        frozenTicks = 0; bufferTicks = 0; lastRendered = -1; lastPos = -1;
        // A new stream does not inherit a manual video-quality pin.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
            .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());

        MediaItem.Builder mi = new MediaItem.Builder().setUri(url);
        if (isLive) {
            // Equal min and max speed of 1.0 keep the player from speeding up or slowing down to
            // hold the 10 s target; the offset stays between 6 s and 30 s.
            mi.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(10000).setMinOffsetMs(6000).setMaxOffsetMs(30000)
                .setMinPlaybackSpeed(1.0f).setMaxPlaybackSpeed(1.0f).build());
        }
        // HLS is detected by "m3u8" anywhere in the lowercased URL, so ".../index.M3U8?token" also
        // counts. Everything else goes through the default factory.
        String low = url.toLowerCase(java.util.Locale.US);
        boolean isHls = low.contains("m3u8");
        // A start of 0 or less becomes TIME_UNSET, which lets the player choose the default
        // position, the live edge for live items.
        long startAt = startMs > 0 ? startMs : C.TIME_UNSET;
        if (isHls) {
            mi.setMimeType(MimeTypes.APPLICATION_M3U8);
            // The HLS source reuses the same TS flags as the progressive extractors. Its second
            // argument exposes CEA-608 captions even when the playlist does not declare them.
            MediaSource ms = new HlsMediaSource.Factory(dataSources)
                .setExtractorFactory(new DefaultHlsExtractorFactory(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS, true))
                .createMediaSource(mi.build());
            player.setMediaSource(ms, startAt);
        } else {
            player.setMediaItem(mi.build(), startAt);
        }

        player.setPlayWhenReady(true);
        player.prepare();
        playerView.setVisibility(View.VISIBLE);
        // Snapshot values are reset immediately so position() reads the requested start before the
        // first tick.
        posMs = (startMs > 0) ? startMs : 0; durMs = 0; paused = false;
    }

    /** Stall watchdog: first check after 3 s, then every second while a stream is set. */
    private void startWatchdog() {
        // Removing first keeps a second load from running two watchdog loops at once.
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, 3000);
    }

    // Recovers after 20 s of buffering or ~4 s of frames not advancing while
    // the position does; counters reset whenever playback isn't wanted.
    private final Runnable watchdog = new Runnable() { public void run() {
        // Returning without reposting ends the loop, which is how stopPlayer (curUrl = null) stops
        // it.
        if (player == null || curUrl == null) return;
        // Reposted before any checks so the early returns below keep the loop alive.
        main.postDelayed(this, 1000);
        int state = player.getPlaybackState();
        boolean wantPlay = player.getPlayWhenReady();
        if (!wantPlay || state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            frozenTicks = 0; bufferTicks = 0; return;
        }
        if (state == Player.STATE_BUFFERING) {
            // Twenty consecutive buffering ticks, about 20 s, trigger a reopen; any non-buffering
            // tick resets the count.
            frozenTicks = 0; if (++bufferTicks >= 20) recover("loading"); return;
        }
        bufferTicks = 0;
        androidx.media3.exoplayer.DecoderCounters dc = player.getVideoDecoderCounters();
        // Audio-only playback, or no video decoder yet, cannot freeze by this measure.
        if (dc == null || player.getVideoFormat() == null) { frozenTicks = 0; return; }
        // ensureUpdated makes the counters written by the playback thread visible to this read.
        dc.ensureUpdated();
        long rendered = dc.renderedOutputBufferCount;
        long p = player.getCurrentPosition();
        boolean motion = lastPos >= 0 && p > lastPos;
        // Frozen means no new rendered frames while the position advances. For example, rendered
        // staying at 900 while the position goes 10000 → 11000 adds one tick, and four such ticks
        // in a row trigger a reopen.
        frozenTicks = (rendered == lastRendered && motion) ? frozenTicks + 1 : 0;
        lastRendered = rendered; lastPos = p;
        if (frozenTicks >= 4) recover("frozen"); // ~4 s without new rendered frames
    } };

    private void recover(String reason) {
        recoveries++;
        // The fourth stall since load stops the watchdog and reports a synthetic IO error such as
        // "STALLED_FROZEN".
        if (recoveries > 3) { main.removeCallbacks(watchdog); emit("error", "{\"media\":2001,\"msg\":\"STALLED_" + reason.toUpperCase(java.util.Locale.US) + "\"}"); return; }
        if (recoveries >= 2) softDecode = true;      // software video decoders from the second attempt
        // VOD resumes at the stalled position; live reopens at the default live position.
        long pos = curLive ? 0 : player.getCurrentPosition();
        emit("buffering", null);
        // Stopping before open releases the current decoders, so a newly set softDecode takes
        // effect when they are created again.
        player.stop();
        open(curUrl, pos, curLive);
    }

    private void stopPlayer() {
        // Clearing curUrl also makes pending retry runnables and the watchdog skip their reopen.
        main.removeCallbacks(watchdog);
        curUrl = null;
        if (player == null) return;
        player.stop();
        // The player object stays alive for the next load; only its media and the published track
        // state are cleared.
        player.clearMediaItems();
        playerView.setVisibility(View.GONE);
        posMs = 0; durMs = 0;
        audioJson = "[]"; textJson = "[]"; videoJson = "[]"; nowJson = "{}";
        audioTracks.clear(); textTracks.clear(); videoTracks.clear();
    }

    private void setRect(double x, double y, double w, double h) {
        // Phone: fullscreen. TV: map the page's 1920x1080 layout rect onto the fit-scaled page.
        if (!isTv) { playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); return; }
        int vw = root.getWidth(), vh = root.getHeight();
        // Before the first layout the size is 0, so the call is dropped rather than producing a
        // zero-scale rect.
        if (vw == 0 || vh == 0) return;
        double BW = 1920.0, BH = 1080.0;
        // Example: a 1280x800 root gives sc = min(0.667, 0.741) = 0.667, ox = 0, oy = (800 −
        // 720)/2 = 40. A page rect (960, 540, 960, 540) then maps to 640x360 at left 640, top 400.
        double sc = Math.min(vw / BW, vh / BH);
        double ox = (vw - BW * sc) / 2.0;
        double oy = (vh - BH * sc) / 2.0;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            (int) Math.round(w * sc), (int) Math.round(h * sc));
        lp.leftMargin = (int) Math.round(ox + x * sc);
        lp.topMargin  = (int) Math.round(oy + y * sc);
        playerView.setLayoutParams(lp);
    }

    private void setAspect(String mode) {
        // "fill" crops to cover (ZOOM), "wide" stretches (FILL), and anything else, including
        // null, letterboxes (FIT).
        if ("fill".equals(mode))      playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else if ("wide".equals(mode)) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        else                          playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    // ---- tracks --------------------------------------------------------------

    private void readTracks(Tracks t) {
        // Called from onTracksChanged. It rebuilds all three lists and their JSON so that list
        // positions and published indexes always match.
        audioTracks.clear(); textTracks.clear(); videoTracks.clear();
        org.json.JSONArray qa = new org.json.JSONArray();   // video
        org.json.JSONArray aj = new org.json.JSONArray();   // audio
        org.json.JSONArray tj = new org.json.JSONArray();   // text
        // Video: ONE entry per resolution, the highest bitrate wins on duplicates.
        for (Tracks.Group g : t.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                Format f = g.getTrackFormat(i);
                // Tracks without a known height cannot be placed in the resolution list and are
                // skipped.
                if (f.height <= 0) continue;
                boolean add = true;
                // Deduplicates by height: for 720p at 2 Mbit/s, 1080p at 5 Mbit/s and 720p at 3
                // Mbit/s, the result keeps 1080p and the 3 Mbit/s 720p.
                for (int k = 0; k < videoTracks.size(); k++) {
                    Object[] v = videoTracks.get(k);
                    if (((Integer) v[2]) == f.height) {
                        Format cur = ((Tracks.Group) v[0]).getTrackFormat((Integer) v[1]);
                        if (f.bitrate > cur.bitrate) videoTracks.set(k, new Object[] { g, i, f.height });
                        add = false; break;
                    }
                }
                if (add) videoTracks.add(new Object[] { g, i, f.height });
            }
        }
        // Sorted tallest first, so index 0 is the highest resolution; subtracting heights is
        // enough because heights are small positives.
        java.util.Collections.sort(videoTracks, new java.util.Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) { return (Integer) b[2] - (Integer) a[2]; }
        });
        for (int i = 0; i < videoTracks.size(); i++) {
            Format f = ((Tracks.Group) videoTracks.get(i)[0]).getTrackFormat((Integer) videoTracks.get(i)[1]);
            try {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("index", i); o.put("h", f.height); o.put("w", f.width); o.put("bitrate", f.bitrate);
                qa.put(o);
            } catch (Exception ignored) {}
        }
        videoJson = qa.toString();
        // nowJson is refreshed here because a new track set can change the current format and auto
        // state.
        updateNow();
        for (Tracks.Group g : t.getGroups()) {
            int type = g.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
            List<Object[]> out = (type == C.TRACK_TYPE_AUDIO) ? audioTracks : textTracks;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                org.json.JSONArray arr = (type == C.TRACK_TYPE_AUDIO) ? aj : tj;
                Format f = g.getTrackFormat(i);
                // ALWAYS show a name: label first, then the language, then "#N".
                String name = f.label;
                // "und" (undetermined) is skipped so it does not become a display name; the
                // language code is shown in the device's locale.
                if (name == null && f.language != null && !"und".equals(f.language))
                    name = new java.util.Locale(f.language).getDisplayLanguage();
                // Unnamed entries are numbered by their position in this kind's list, so the third
                // unnamed audio track becomes "#3".
                if (name == null || name.isEmpty()) name = "#" + (out.size() + 1);
                try {
                    org.json.JSONObject o = new org.json.JSONObject();
                    // Index is the size before adding, which equals the entry's position in
                    // audioTracks or textTracks.
                    o.put("index", out.size()); o.put("label", name);
                    arr.put(o);
                } catch (Exception ignored) {}
                out.add(new Object[] { g, i });
            }
        }
        audioJson = aj.toString();
        textJson = tj.toString();
    }

    private void selectTrack(String kind, int index) {
        if (player == null) return;
        boolean audio = "audio".equals(kind);
        int type = audio ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        List<Object[]> src = audio ? audioTracks : textTracks;
        TrackSelectionParameters.Builder pb = player.getTrackSelectionParameters().buildUpon();
        // A valid index pins that track and re-enables the type in case subtitles were turned off
        // before.
        if (index >= 0 && index < src.size()) {
            Tracks.Group g = (Tracks.Group) src.get(index)[0];
            int trackIdx = (Integer) src.get(index)[1];
            player.setTrackSelectionParameters(pb.setTrackTypeDisabled(type, false)
              .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), trackIdx)).build());
            return;
        }
        // An index outside the list turns subtitles off.
        if (!audio) player.setTrackSelectionParameters(pb.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }

    // ---- quality picker ------------------------------------------------------

    private void updateNow() {
        // Prefers the selected format's size and falls back to the decoded video size when the
        // format reports none.
        if (player == null) return;
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            Format f = player.getVideoFormat();
            androidx.media3.common.VideoSize vs = player.getVideoSize();
            int w = (f != null && f.width > 0) ? f.width : vs.width;
            int h = (f != null && f.height > 0) ? f.height : vs.height;
            o.put("w", w); o.put("h", h);
            o.put("bitrate", f != null ? f.bitrate : -1);
            o.put("codec", f != null && f.sampleMimeType != null ? f.sampleMimeType : "");
            // "auto" is true when no video override is set, either because there are no overrides
            // or because only audio or text overrides exist.
            o.put("auto", player.getTrackSelectionParameters().overrides.isEmpty() || !hasVideoOverride());
            nowJson = o.toString();
        } catch (Exception ignored) {}
    }

    /**
     * Scans all overrides for one of video type; only called while player is non-null.
     */
    private boolean hasVideoOverride() {
        for (TrackSelectionOverride o : player.getTrackSelectionParameters().overrides.values())
            if (o.getType() == C.TRACK_TYPE_VIDEO) return true;
        return false;
    }

    private void setQuality(int index) {
        if (player == null) return;
        TrackSelectionParameters.Builder pb = player.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO);
        // An index outside the list leaves the video overrides cleared, which returns quality to
        // adaptive selection.
        if (index >= 0 && index < videoTracks.size()) {
            Object[] v = videoTracks.get(index);
            pb.setOverrideForType(new TrackSelectionOverride(
                ((Tracks.Group) v[0]).getMediaTrackGroup(), (Integer) v[1]));
        }
        player.setTrackSelectionParameters(pb.build());
        // The page reads the new auto state and format back through nowPlaying.
        updateNow();
    }

    // ---- JS bridge -----------------------------------------------------------

    private void emit(final String name, final String jsonArg) {
        // Events are dropped while the offline screen is shown or after onDestroy.
        if (web == null || pageFailed) return;
        String payload = (jsonArg == null) ? "null" : jsonArg;
        // jsonArg is inserted as a JS expression, not a string: emit("time", "12.5") runs
        // __vemoNative('time',12.5), and null becomes the literal null.
        web.evaluateJavascript("window.__vemoNative && __vemoNative('" + name + "'," + payload + ")", null);
    }

    /**
     * Leaving the foreground pauses playback but keeps the player and stream, so returning can
     * resume with play().
     */
    @Override protected void onStop() {
        super.onStop();
        if (player != null) player.setPlayWhenReady(false);
        paused = true;
    }

    @Override protected void onDestroy() {
        // Drops the ticker, watchdog, retry and offline-retry runnables before releasing, so none
        // of them runs against a released player.
        main.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /**
     * JavaScript-interface methods are called on a WebView background thread. Each method that
     * touches the player or views posts to the main looper, and getters return the volatile
     * snapshots.
     */
    private class Bridge {
        @JavascriptInterface public boolean canDirect() { return true; }
        /**
         * A MAC-formatted hash of the device's Android ID; see deviceIdRaw.
         */
        @JavascriptInterface public String deviceId() { return deviceIdRaw(); }
        @JavascriptInterface public String model()    { return Build.MANUFACTURER + " " + Build.MODEL; }
        @JavascriptInterface public String version()  { return "1.4.0"; }

        /** Image prefetching and its progress, handled by the image cache. */
        @JavascriptInterface public void prefetchImages(String csv, boolean whole) { images.prefetch(csv, whole); }
        @JavascriptInterface public String prefetchProgress() { return images.progress(); }
        // Whether the FFmpeg-backed renderers were loaded.
        @JavascriptInterface public boolean hasFfmpeg() { return ffmpeg; }

        /** Phone orientation control (no-op on TV). */
        @JavascriptInterface public boolean isPhone() { return !isTv; }
        @JavascriptInterface public void setOrientation(final String mode) {
            main.post(new Runnable() { public void run() { setPhoneOrientation(mode); } });
        }

        /** Open an EXTERNAL URL in another app (browser etc.). */
        @JavascriptInterface public void openUrl(final String url) {
            main.post(new Runnable() { public void run() { openExternal(url); } });
        }

        @JavascriptInterface public void exit() { main.post(new Runnable() { public void run() { finish(); } }); }

        /**
         * The page passes milliseconds as a JS number; the cast truncates, so 1500.9 becomes 1500.
         */
        @JavascriptInterface public void load(final String url, final double startMs, final boolean live) {
            main.post(new Runnable() { public void run() { MainActivity.this.load(url, (long) startMs, live); } });
        }
        @JavascriptInterface public void stop()  { main.post(new Runnable() { public void run() { stopPlayer(); } }); }
        /**
         * paused is set before the posted change runs so isPaused reflects the request
         * immediately; play() does the same in reverse.
         */
        @JavascriptInterface public void pause() { paused = true;  main.post(new Runnable() { public void run() { if (player != null) player.setPlayWhenReady(false); } }); }
        @JavascriptInterface public void play()  { paused = false; main.post(new Runnable() { public void run() { if (player != null) player.setPlayWhenReady(true); } }); }
        @JavascriptInterface public boolean isPaused() { return paused; }
        @JavascriptInterface public void seek(final double ms) {
            posMs = (long) ms; // immediate read-back before the seek runs
            main.post(new Runnable() { public void run() {
                if (player != null) player.seekTo((long) ms);
            } });
        }
        /**
         * Returned as double because JS numbers are doubles; the value is whole milliseconds.
         */
        @JavascriptInterface public double position() { return posMs; }
        @JavascriptInterface public double duration() { return durMs; }
        @JavascriptInterface public void setRect(final double x, final double y, final double w, final double h) {
            main.post(new Runnable() { public void run() { MainActivity.this.setRect(x, y, w, h); } });
        }
        @JavascriptInterface public void setAspect(final String mode) {
            main.post(new Runnable() { public void run() { MainActivity.this.setAspect(mode); } });
        }

        // Track lists: synchronous reads from the last onTracksChanged; the
        // selection itself happens on the main looper.
        @JavascriptInterface public String tracks(String kind) { return "audio".equals(kind) ? audioJson : textJson; }
        @JavascriptInterface public String qualities() { return videoJson; }
        @JavascriptInterface public String nowPlaying() {
            main.post(new Runnable() { public void run() { updateNow(); } });
            return nowJson;   // last known value; refreshed on the main looper
        }
        /**
         * The index refers to qualities() order; an out-of-range value returns to adaptive
         * quality.
         */
        @JavascriptInterface public void setQuality(final int index) {
            main.post(new Runnable() { public void run() { MainActivity.this.setQuality(index); } });
        }
        @JavascriptInterface public void selectTrack(final String kind, final int index) {
            main.post(new Runnable() { public void run() { MainActivity.this.selectTrack(kind, index); } });
        }
    }

    private String deviceIdRaw() {
        try {
            String sa = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // Falls back to serial plus model when no Android ID is available.
            String seed = (sa != null) ? sa : (Build.SERIAL + Build.MODEL);
            java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
            byte[] h = d.digest(("vemo:" + seed).getBytes("UTF-8"));
            // Clears the multicast bit and sets the locally administered bit of the first octet,
            // so 0xFF becomes 0xFE.
            h[0] = (byte) ((h[0] & 0xFC) | 0x02);   // locally administered MAC
            StringBuilder sb = new StringBuilder();
            // The first 6 digest bytes are printed as uppercase colon-separated pairs; any failure
            // returns an empty string.
            for (int i = 0; i < 6; i++) { if (i > 0) sb.append(':'); sb.append(String.format(java.util.Locale.US, "%02X", h[i] & 0xFF)); }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    // ---- WebView client ------------------------------------------------------

    private class Client extends WebViewClient {
        @Override public void onPageStarted(WebView v, String u, android.graphics.Bitmap f) {
            // Only http(s) pages clear the offline flag; the offline screen itself never does.
            if (u != null && u.startsWith("http")) pageFailed = false;
        }
        @Override public void onPageFinished(WebView v, String u) {
            fitPage();
            // A second resize 800 ms later gives the page a chance to lay out again after late
            // size changes.
            main.postDelayed(new Runnable() { public void run() { fitPage(); } }, 800);
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, android.webkit.WebResourceError e) {
            // Only main-frame failures switch to the offline screen; failed subresources are
            // ignored.
            if (r.isForMainFrame()) showOffline();
        }
        @Override public void onReceivedError(WebView v, int code, String d, String u) {
            // The older overload acts only below API 23, because from M the newer overload above
            // receives the error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showOffline();
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            // Called off the main thread, which is why the blocking network work in direct can run
            // here.
            String url = req.getUrl().toString();
            WebResourceResponse d = MainActivity.this.direct(url);
            if (d != null) return d;
            // The image cache gets the decoded url query parameter.
            if (url.startsWith(SITE + "/__img?")) {
                // Image requests on our origin are answered by the image cache.
                return images.serve(android.net.Uri.parse(url).getQueryParameter("url"));
            }
            return super.shouldInterceptRequest(v, req);
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Site navigations stay inside the app; everything else opens externally.
            if (url != null && url.startsWith(SITE)
                    && (url.length() == SITE.length() || "/?#".indexOf(url.charAt(SITE.length())) >= 0)) return false;
            openExternal(url);
            return true;
        }
    }
}
