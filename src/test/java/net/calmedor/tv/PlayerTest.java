/*
 * Drives the app's Media3 player through the bridge against a local server. Before each test,
 * deviceDecoders registers fake H.264 and AAC decoders with the codec-list shadow and starts the
 * server, whose stream handler serves the test playlists and logs the looper time of every
 * request, per file name. loadTracks launches as a TV and loads the multivariant stream until the
 * page gets a tracks event. Tests then check the bridge's answers, the ExoPlayer's state, the
 * request log, and the page events that events parses from the evaluated scripts.
 */
package net.calmedor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RendererCapabilities;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Jobs 9 to 14: the native player on the real Media3, driven as the page drives it.
 * The streams: HLS of WebVTT segments, which plays on the clock alone, and a
 * multivariant playlist of H.264/AAC variants with audio and subtitle renditions,
 * whose segments never answer (its tracks come from the playlist alone).
 */
public class PlayerTest extends AppTest {
    final Map<String, List<Long>> requests = new ConcurrentHashMap<>();   // server threads add, the test reads
    String base;

    /**
     * Two audio renditions, one subtitle rendition and four variants, two of them 1280x720 at
     * different bandwidths; the trailing empty string makes the text end with a newline.
     */
    static final String MULTIVARIANT = String.join("\n", "#EXTM3U",
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"a_en.m3u8\"",
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Commentary\",LANGUAGE=\"fr\",URI=\"a_fr.m3u8\"",
        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"s_de.m3u8\"",
        variant(5000000, "1920x1080", "v1080"), variant(3000000, "1280x720", "v720a"),
        variant(2500000, "1280x720", "v720b"), variant(1000000, "854x480", "v480"), "");

    static String variant(int bandwidth, String resolution, String uri) {
        // Each variant declares both codecs and both rendition groups, so every variant offers the
        // same renditions.
        return "#EXT-X-STREAM-INF:BANDWIDTH=" + bandwidth + ",RESOLUTION=" + resolution
            + ",CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\n" + uri + ".m3u8";
    }

    /** A media playlist of 2 s segments: live (20, no end) or not (3, ended). */
    static String media(boolean live, String segment) {
        // Each segment lasts the 2 s target duration, so a live playlist spans 20 × 2 = 40 s and a
        // finished one 3 × 2 = 6 s.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < (live ? 20 : 3); i++) sb.append("#EXTINF:2,\n").append(segment).append('\n');
        return live ? sb.toString() : sb.append("#EXT-X-ENDLIST\n").toString();
    }

    void stream(HttpExchange x) throws java.io.IOException {
        // Drops the three characters of /s/, e.g. /s/vod.m3u8 → vod.m3u8.
        String name = x.getRequestURI().getPath().substring(3);
        // SystemClock follows Robolectric's looper clock, which the tests advance, so the gaps
        // between entries measure the app's own delays rather than real time.
        requests.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(SystemClock.uptimeMillis());
        String playlist = "application/vnd.apple.mpegurl";
        // master.m3u8 gets the multivariant text, and vod, live and fail get WebVTT playlists,
        // with fail's gone.vtt falling through to 404. Every other playlist lists seg.ts. s.vtt
        // holds a timestamp map and no cues. seg.ts never answers: its thread sleeps until
        // interrupted, which is why server threads are daemons and the server stops without
        // waiting.
        if (name.equals("master.m3u8")) answer(200, playlist, MULTIVARIANT.getBytes()).handle(x);
        else if (name.matches("(vod|live|fail)\\.m3u8")) answer(200, playlist, media(name.startsWith("live"), name.startsWith("fail") ? "gone.vtt" : "s.vtt").getBytes()).handle(x);
        else if (name.endsWith(".m3u8")) answer(200, playlist, media(false, "seg.ts").getBytes()).handle(x);
        else if (name.equals("s.vtt")) answer(200, "text/vtt", "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n".getBytes()).handle(x);
        else if (name.equals("seg.ts")) try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException e) { x.close(); }
        else answer(404, "text/plain", new byte[0]).handle(x);
    }

    int hits(String name) {
        return requests.getOrDefault(name, List.of()).size();
    }

    /** The device's decoders: H.264 in hardware and in software, AAC. */
    @Before
    public void deviceDecoders() throws Exception {
        // Hardware H.264 is registered before software H.264; both cover High profile at level
        // 5.1.
        codec("hw.avc", MimeTypes.VIDEO_H264, false, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel51);
        codec("sw.avc", MimeTypes.VIDEO_H264, true, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel51);
        codec("sw.aac", MimeTypes.AUDIO_AAC, true, MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
        base = serve("/s/", this::stream) + "/s/";
    }

    /**
     * Adds one decoder with a single profile/level pair to the shadow codec list; video decoders
     * also get a size range up to 1920x1080 and a flexible YUV color format, so the variants'
     * formats fit.
     */
    static void codec(String name, String mime, boolean software, int profile, int level) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(f).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {pl});
        if (MimeTypes.isVideo(mime)) {
            f.setInteger("width", 64); f.setInteger("max-width", 1920);
            f.setInteger("height", 64); f.setInteger("max-height", 1080);
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setIsSoftwareOnly(software).setIsHardwareAccelerated(!software).setCapabilities(caps.build()).build());
    }

    /** The events the page got, in order, as "name,payload". */
    List<String> events() {
        List<String> out = new ArrayList<>();
        for (String s : page.scripts) {
            // Keeps only window.__vemoNative calls and rewrites each as name,payload, e.g.
            // window.__vemoNative('playing',null) → playing,null.
            if (s.startsWith("window.__vemoNative")) out.add(s.replaceAll(".*__vemoNative\\('(\\w+)',(.*)\\)$", "$1,$2"));
        }
        return out;
    }

    boolean got(String event) {
        // Matches the name plus its comma, so a name is not mistaken for a longer one that starts
        // with it.
        for (String e : events()) if (e.startsWith(event + ",")) return true;
        return false;
    }

    void loadTracks() throws Exception {
        launch(true);
        bridge("load", base + "master.m3u8", 0.0, false);
        // Tracks come from the playlists alone, since no segment of this stream ever arrives.
        assertTrue(run(10, () -> got("tracks")));
    }

    @Test
    public void playsAVodStreamFromItsStartAndALiveOneBehindTheEdge() throws Exception {
        launch(true);
        bridge("load", base + "vod.m3u8", 2000.0, false);
        assertEquals(View.VISIBLE, root().getChildAt(0).getVisibility());
        assertTrue(run(10, () -> got("time")));
        List<String> events = events();
        assertTrue(events.toString(), events.indexOf("buffering,null") < events.indexOf("playing,null"));
        // Reads the latest event's payload past its 5-character prefix, e.g. time,2.4 → 2.4, in
        // seconds; starting at 2000 ms it must lie in [2, 3).
        double at = Double.parseDouble(events.get(events.size() - 1).substring(5));
        assertTrue(at >= 2 && at < 3);
        // Duration is answered in ms: 3 segments × 2 s = 6000.
        assertEquals(6000.0, bridge("duration"));
        assertEquals(false, bridge("isPaused"));

        bridge("load", base + "live.m3u8", 0.0, true);
        assertTrue(run(10, () -> player().isPlaying() && player().isCurrentMediaItemLive()));
        assertEquals(0.0, bridge("duration"));
        // 10 s behind the live edge of a 40 s window (HLS's own default would be 6 s).
        assertEquals(30000, player().getCurrentPosition(), 1000);
    }

    @Test
    public void transport() throws Exception {
        loadTracks();
        bridge("pause");
        assertEquals(true, bridge("isPaused"));
        assertFalse(player().getPlayWhenReady());
        bridge("play");
        assertEquals(false, bridge("isPaused"));
        assertTrue(player().getPlayWhenReady());
        bridge("seek", 4000.0);
        assertEquals(4000.0, bridge("position"));
        assertEquals(4000, player().getCurrentPosition());
        bridge("stop");
        // stop hides the player view and empties the track and quality lists.
        assertEquals(View.GONE, root().getChildAt(0).getVisibility());
        assertEquals("[]", bridge("tracks", "audio"));
        assertEquals("[]", bridge("qualities"));
    }

    @Test
    public void networkErrorsReopenWithGrowingDelaysThenReachThePage() throws Exception {
        launch(true);
        bridge("load", base + "fail.m3u8", 0.0, false);
        assertTrue(run(50, () -> got("error")));
        // The playlist is loaded nine times in all before the error reaches the page.
        assertEquals(9, hits("fail.m3u8"));
        List<Long> at = requests.get("fail.m3u8");
        // The app waits 0.7 s, 1.4 s, 2.1 s … up to 4 s: the last two gaps outgrow the 2nd and 3rd by about 4.5 s.
        // (The first gap is left out: the clock runs on while the first error's code is loaded.)
        assertTrue(at.toString(), (at.get(8) - at.get(6)) - (at.get(3) - at.get(1)) > 3000);
        // The payload carries the media error code and the error's name.
        assertTrue(events().contains("error,{\"media\":2004,\"msg\":\"ERROR_CODE_IO_BAD_HTTP_STATUS\"}"));

        // A live stream that ends is opened again.
        page.scripts.clear();
        // Loaded with the live flag even though its playlist ends, so at the end the app loads it
        // again rather than reporting ended.
        bridge("load", base + "vod.m3u8", 0.0, true);
        assertTrue(run(50, () -> hits("vod.m3u8") == 2));
        assertFalse(got("ended"));
    }

    @Test
    public void aStallReopensTheStreamWithSoftwareDecodersFromTheSecondTime() throws Exception {
        // Every stall reopens the master playlist: the first reopen keeps hardware decoding, the
        // second switches to software, and the stall after the third reaches the page as an error.
        loadTracks();
        assertEquals(RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED, videoDecoderAcceleration());
        // 100 ms steps: a stall shows only after the player has waited on segments that never
        // come.
        assertTrue(run(100, () -> hits("master.m3u8") == 2));
        assertEquals(RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED, videoDecoderAcceleration());
        assertTrue(run(100, () -> hits("master.m3u8") == 3));
        assertEquals(RendererCapabilities.HARDWARE_ACCELERATION_NOT_SUPPORTED, videoDecoderAcceleration());
        assertTrue(run(100, () -> got("error")));
        assertEquals(4, hits("master.m3u8"));
        assertTrue(events().contains("error,{\"media\":2001,\"msg\":\"STALLED_LOADING\"}"));
    }

    /** Whether the decoder the player's video renderer picks first for 720p H.264 is a hardware one. */
    int videoDecoderAcceleration() throws Exception {
        ExoPlayer p = player();
        for (int i = 0; i < p.getRendererCount(); i++) {
            if (p.getRendererType(i) != C.TRACK_TYPE_VIDEO) continue;
            // getHardwareAccelerationSupport takes the hardware flag out of the packed capability
            // int that supportsFormat returns.
            return RendererCapabilities.getHardwareAccelerationSupport(p.getRenderer(i).getCapabilities().supportsFormat(
                new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720).build()));
        }
        throw new AssertionError("no video renderer");
    }

    @Test
    public void audioAndSubtitleTracks() throws Exception {
        loadTracks();
        // Entries hold the rendition's index and its NAME as label, in playlist order.
        assertEquals("[{\"index\":0,\"label\":\"English\"},{\"index\":1,\"label\":\"Commentary\"}]", bridge("tracks", "audio"));
        assertEquals("[{\"index\":0,\"label\":\"Deutsch\"}]", bridge("tracks", "text"));
        bridge("selectTrack", "audio", 1);
        assertTrue(run(10, () -> selected(C.TRACK_TYPE_AUDIO).equals("Commentary")));
        bridge("selectTrack", "text", 0);
        assertTrue(run(10, () -> selected(C.TRACK_TYPE_TEXT).equals("Deutsch")));
        // An index with no track, 5 here, turns subtitles off by disabling the text track type.
        bridge("selectTrack", "text", 5);
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(run(10, () -> selected(C.TRACK_TYPE_TEXT).isEmpty()));
    }

    String selected(int type) {
        for (Tracks.Group g : player().getCurrentTracks().getGroups())
            for (int i = 0; i < g.length; i++)
                if (g.getType() == type && g.isTrackSelected(i)) return g.getTrackFormat(i).label;
        return "";
    }

    @Test
    public void qualities() throws Exception {
        loadTracks();
        // Three qualities for four variants: the two 1280x720 variants show as one with the
        // 3000000 bitrate, and entries run from highest to lowest.
        assertEquals("[{\"index\":0,\"h\":1080,\"w\":1920,\"bitrate\":5000000},"
            + "{\"index\":1,\"h\":720,\"w\":1280,\"bitrate\":3000000},"
            + "{\"index\":2,\"h\":480,\"w\":854,\"bitrate\":1000000}]", bridge("qualities"));
        bridge("setQuality", 1);
        assertTrue(((String) bridge("nowPlaying")).contains("\"auto\":false"));
        // Quality 1 becomes a track override that selects track index 1 in its group.
        assertEquals(List.of(1), player().getTrackSelectionParameters().overrides.values().iterator().next().trackIndices);
        bridge("setQuality", 7);
        assertTrue(((String) bridge("nowPlaying")).contains("\"auto\":true"));
    }
}
