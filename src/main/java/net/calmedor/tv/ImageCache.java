package net.calmedor.tv;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Disk cache behind the page's image endpoint (<site>/__img?url=…) and the
 * bridge's image prefetch. Each image is downloaded once into the app's cache
 * dir (written aside, then renamed, so only whole files are ever served), its
 * first line holding the content type the server gave.
 */
class ImageCache {
    private final File dir;
    private final ExecutorService pool = Executors.newFixedThreadPool(3);

    // The running prefetch batch: what it queued and how far it got.
    private final List<Future<?>> queued = new ArrayList<>();
    private int batch = 0, done = 0, total = 0;

    ImageCache(Context c) {
        dir = new File(c.getCacheDir(), "images");
        dir.mkdirs();
    }

    /** Answers an image request from the disk, downloading it first on a miss. */
    WebResourceResponse serve(String url) {
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
            return new WebResourceResponse("text/plain", "utf-8", 400, "Bad Request", h,
                    new ByteArrayInputStream(new byte[0]));
        File f = file(url);
        int code = fetch(url, f);
        try {
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(new FileInputStream(f));
                StringBuilder type = new StringBuilder();
                for (int ch; (ch = in.read()) > 0 && ch != '\n'; ) type.append((char) ch);
                return new WebResourceResponse(type.toString(), null, code, "OK", h, in);
            }
        } catch (Exception ignored) {
            code = 599;
        }
        return new WebResourceResponse("text/plain", "utf-8", code >= 400 ? code : 502, "Error", h,
                new ByteArrayInputStream(new byte[0]));
    }

    /** Downloads the comma-separated URLs in the background; whole = the page's whole set. */
    synchronized void prefetch(String csv, boolean whole) {
        if (whole) {
            for (Future<?> q : queued) q.cancel(false);
            queued.clear();
            batch++; done = 0; total = 0;
        }
        queued.removeIf(Future::isDone);
        final int b = batch;
        for (String u : csv.split(",")) {
            final String url = u.trim();
            if (url.isEmpty()) continue;
            final File f = file(url);
            if (f.exists()) continue;
            total++;
            queued.add(pool.submit(() -> { fetch(url, f); finished(b); }));
        }
    }

    private synchronized void finished(int b) {
        if (b == batch) done++;
    }

    /** Progress of the running prefetch batch; a failed download counts as done. */
    synchronized String progress() {
        return "{\"done\":" + done + ",\"total\":" + total + "}";
    }

    private File file(String url) {
        try {
            java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte x : d.digest(url.getBytes("UTF-8"))) sb.append(String.format(java.util.Locale.US, "%02x", x & 0xFF));
            return new File(dir, sb.toString());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Makes sure f holds url's image; HTTP_OK when it does, else the status that failed it. */
    private int fetch(String url, File f) {
        if (f.exists()) return HttpURLConnection.HTTP_OK;
        HttpURLConnection c = null;
        File part = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return code;
            String type = c.getContentType();
            type = (type == null) ? "application/octet-stream" : type.split(";")[0].trim();
            part = File.createTempFile("img", ".part", dir);
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                out.write((type + "\n").getBytes("UTF-8"));
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return part.renameTo(f) ? code : 599;
        } catch (Exception e) {
            return 599;
        } finally {
            if (c != null) c.disconnect();
            if (part != null) part.delete();
        }
    }
}
