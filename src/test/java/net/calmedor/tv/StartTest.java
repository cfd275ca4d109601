/*
 * Checks the first launch on each device kind: a phone loads the phone home in portrait, not
 * fullscreen, with the screen kept on, JavaScript enabled, the app's user-agent suffix and the
 * bridge registered; a TV loads the TV home in sensor landscape, also with the bridge.
 */
package net.calmedor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;

/** Job 1: the start on a phone and on a TV. */
public class StartTest extends AppTest {
    @Test
    public void phoneLoadsThePhoneHomeInPortrait() {
        launch(false);
        assertEquals("net.calmedor.tv", activity.getPackageName());
        assertEquals(MainActivity.HOME_PHONE, page.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The suffix follows a space, so the WebView's default agent stays in front of it.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" VemoAndroid/1.4.0"));
        assertNotNull(page.getJavascriptInterface("VemoAndroid"));
    }

    @Test
    public void tvLoadsTheTvHomeInLandscape() {
        launch(true);
        assertEquals(MainActivity.HOME_TV, page.getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(page.getJavascriptInterface("VemoAndroid"));
    }
}
