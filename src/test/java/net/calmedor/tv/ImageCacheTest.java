/*
 * Checks the image cache as the page reaches it: single images go through the endpoint URL built
 * by img and handed to the WebView client, while prefetch and its progress go through the bridge.
 * A local server counts every download in hits, which all handlers of a test share, so the counts
 * show what the disk cache spared.
 */
package net.calmedor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Jobs 4 and 5: the image endpoint and the image prefetch, through the WebView client and the bridge. */
public class ImageCacheTest extends AppTest {
    /**
     * Server threads increment it, hence atomic.
     */
    final AtomicInteger hits = new AtomicInteger();
    final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    String image(String path) throws Exception {
        return serve(path, x -> { hits.incrementAndGet(); answer(200, "image/png", png).handle(x); }) + path;
    }

    static String img(String url) {
        // Percent-encodes the target so its ':', '/' and '?' stay inside the one url value.
        return MainActivity.SITE + "/__img?url=" + android.net.Uri.encode(url);
    }

    static byte[] body(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    @Test
    public void anImageIsDownloadedOnceAndThenServedFromDisk() throws Exception {
        launch(true);
        String url = image("/a.png");
        for (int i = 0; i < 2; i++) {
            WebResourceResponse r = request(img(url));
            assertEquals(200, r.getStatusCode());
            assertEquals("image/png", r.getMimeType());
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertArrayEquals(png, body(r));
        }
        // Two answers, one download: the second came from the disk file.
        assertEquals(1, hits.get());
    }

    @Test
    public void prefetchedImagesAreServedWithoutARequest() throws Exception {
        launch(true);
        String a = image("/a.png"), b = image("/b.png");
        // A failed download counts as done.
        bridge("prefetchImages", a + ", ,http://127.0.0.1:1/x.png," + b, true);
        // Of four entries three count: the blank one is skipped, and the unreachable port fails
        // yet still counts as done.
        assertTrue(run(0, () -> "{\"done\":3,\"total\":3}".equals(bridge("prefetchProgress"))));
        assertArrayEquals(png, body(request(img(b))));
        // Only a and b reached the server; the later request for b was a cache hit.
        assertEquals(2, hits.get());
        // Already cached: skipped, and a new whole batch starts its count anew.
        bridge("prefetchImages", a, true);
        assertEquals("{\"done\":0,\"total\":0}", bridge("prefetchProgress"));
    }

    @Test
    public void badUrlsAndFailedDownloadsAnswerErrors() throws Exception {
        launch(true);
        // A missing url parameter and a non-http scheme both fail with 400 before any download.
        assertEquals(400, request(MainActivity.SITE + "/__img?x=1").getStatusCode());
        assertEquals(400, request(img("file:///etc/passwd")).getStatusCode());
        String missing = serve("/missing.png", x -> { hits.incrementAndGet(); answer(404, "text/html", "no".getBytes()).handle(x); }) + "/missing.png";
        for (int i = 1; i <= 2; i++) {
            WebResourceResponse r = request(img(missing));
            assertEquals(404, r.getStatusCode());
            assertEquals(0, body(r).length);
            assertEquals(i, hits.get());   // nothing cached for a failure
        }
        // A refused connection has no HTTP status and is answered 599.
        assertEquals(599, request(img("http://127.0.0.1:1/none.png")).getStatusCode());
    }
}
