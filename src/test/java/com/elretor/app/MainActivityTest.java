/*
 * Launches MainActivity under Robolectric and checks what a start leaves behind: the loaded URL,
 * the Android bridge, JavaScript, and a default pack elretor_main with three stickers whose files
 * are non-empty. A second test drives the back button with no history through the leave dialog.
 */
package com.elretor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSiteAndSetsUpDefaultPack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        // No preference is set here, so this URL is the string resource default.
        assertEquals("https://publisher.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        StickerPackManager manager = new StickerPackManager(activity);
        List<StickerPack> packs = manager.getPacks();
        assertEquals(1, packs.size());
        assertEquals("elretor_main", packs.get(0).identifier);
        assertEquals("tray.png", packs.get(0).trayImageFile);
        assertEquals(3, packs.get(0).stickers.size());
        // A missing file also has length 0, so this check covers both existence and content for
        // the tray and the three starters.
        File dir = manager.getPackDir("elretor_main");
        for (String name : new String[] {"tray.png", "starter1.webp", "starter2.webp", "starter3.webp"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
    }

    @Test
    public void backWithNoHistoryAsksAndLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the click's effect is in place before isFinishing is
        // read.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Works because onCreate passes the WebView to setContentView, making it the first child of
     * the content frame.
     */
    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
