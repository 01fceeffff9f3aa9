/*
 * Runs the page's JavaScript bridge against a local HTTP server that serves files from stubs/site.
 * The server base URL preference is pointed at that server before MainActivity starts. Each test
 * calls WebAppInterface methods directly, then polls with waitFor until the background work shows
 * up as a started WhatsApp intent, a toast or a changed pack. The pack is then read back through a
 * new StickerPackManager, and installWhatsApp registers a fake WhatsApp package with the shadow
 * package manager.
 */
package com.elretor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    private HttpServer site;
    private MainActivity activity;
    private WebAppInterface page;

    @Before
    public void startSiteAndApp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back with getAddress.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The request path maps onto the stub tree: /stickers/happy.webp reads
            // stubs/site/stickers/happy.webp.
            File file = new File("stubs/site" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Missing files get 404. A length of -1 tells the server there is no body, which
            // covers both a 404 and an empty file.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        // commit, not apply, so the value is written before onCreate reads it; getServerBaseUrl
        // removes the trailing slash.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREF_SERVER_BASE_URL, "http://127.0.0.1:" + site.getAddress().getPort() + "/")
                .commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        page = (WebAppInterface) shadowOf(MainActivityTest.webView(activity)).getJavascriptInterface("Android");
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void addStickerToWhatsAppPutsItFirstAndSendsThePack() throws Exception {
        installWhatsApp();
        assertTrue(page.isNativeApp());
        // The id happy-1 ends up as the file happy_1.webp, and the emojis arrive as a JSON array
        // string.
        page.addStickerToWhatsApp("happy-1", "ElreTor", "me", "/stickers/happy.webp", "[\"😀\",\"🎉\"]");
        // The sticker is fetched asynchronously, so the test polls until the result intent is
        // queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StickerPackManager.ADD_PACK_REQUEST_CODE, started.requestCode);
        Intent intent = started.intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("elretor_main", intent.getStringExtra(StickerPackManager.EXTRA_STICKER_PACK_ID));
        assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra(StickerPackManager.EXTRA_STICKER_PACK_AUTHORITY));

        Sticker first = mainPack().stickers.get(0);
        assertEquals("happy_1.webp", first.imageFileName);
        assertEquals(Arrays.asList("😀", "🎉"), first.emojis);
        // The saved file must be byte for byte the one the server sent.
        assertArrayEquals(Files.readAllBytes(new File("stubs/site/stickers/happy.webp").toPath()),
                Files.readAllBytes(new File(activity.getFilesDir(), "sticker_packs/elretor_main/happy_1.webp").toPath()));
    }

    @Test
    public void addStickerWithoutWhatsAppSaysSo() throws Exception {
        page.addStickerToWhatsApp("cool", "ElreTor", "me", "/stickers/cool.webp", "[]");
        // Without the WhatsApp package the sticker is still saved first, and a toast says why
        // nothing opened.
        waitFor(() -> "WhatsApp is not installed on this device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cool.webp", mainPack().stickers.get(0).imageFileName);
    }

    @Test
    public void importStickerToPackSavesWithoutStartingWhatsApp() throws Exception {
        installWhatsApp();
        page.importStickerToPack("cool", "ElreTor", "me", "/stickers/cool.webp", "[\"😎\"]");
        waitFor(() -> "Sticker saved to pack!".equals(ShadowToast.getTextOfLatestToast()));
        // cool.webp is a new name, so nothing is replaced and the pack grows from three to four.
        assertEquals(4, mainPack().stickers.size());
        assertEquals("cool.webp", mainPack().stickers.get(0).imageFileName);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badUrlsFailAndLeaveThePack() throws Exception {
        // A 404 and an empty path both fail, and the pack stays at three stickers.
        for (String url : new String[] {"/stickers/missing.webp", ""}) {
            // Clears earlier toasts so the previous round's failure cannot satisfy this wait.
            ShadowToast.reset();
            page.addStickerToWhatsApp("x", "ElreTor", "me", url, "[]");
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to import sticker: "));
            assertEquals(3, mainPack().stickers.size());
        }
    }

    @Test
    public void openUnknownPackSendsTheFirstPack() throws Exception {
        installWhatsApp();
        // An unknown id falls back to the first pack, elretor_main.
        page.openStickerPackInWhatsApp("unknown");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("elretor_main", intent.getStringExtra(StickerPackManager.EXTRA_STICKER_PACK_ID));
    }

    private void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = StickerPackManager.WHATSAPP_PACKAGE_NAME;
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
    }

    private StickerPack mainPack() {
        return new StickerPackManager(activity).getPacks().get(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds. Each round it sleeps 20 ms and drains the main looper so
        // posted toasts and activity starts run.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
