/*
 * Exposes methods to page JavaScript that download a sticker image, store it in the elretor_main
 * pack through StickerPackManager, and can then open the pack in WhatsApp. Bridge calls arrive on
 * a WebView background thread. Downloads and pack edits run one at a time on a single-thread
 * executor, while toasts and the intent launch are posted to the main looper. addStickerToWhatsApp
 * and importStickerToPack share importSticker and differ only in whether success opens the pack
 * and whether failures show a toast.
 */
package com.elretor.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebAppInterface {

    private static final String TAG = "WebAppInterface";
    private final Activity activity;
    private final StickerPackManager packManager;
    /**
     * A single worker thread, so imports run in call order and never overlap one another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Toasts and startActivityForResult must run on the main thread, so the bridge and worker
     * threads post that work here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebAppInterface(Activity activity, StickerPackManager packManager) {
        this.activity = activity;
        this.packManager = packManager;
    }

    /**
     * Shows a progress toast, then queues the download and returns without waiting. If the import
     * succeeds, the main pack is opened in WhatsApp.
     */
    @JavascriptInterface
    public void addStickerToWhatsApp(String id, String name, String publisher, String imageUrl, String emojisJson) {
        Log.d(TAG, "addStickerToWhatsApp called: " + imageUrl);
        mainHandler.post(() -> {
            Toast.makeText(activity, "Adding sticker to WhatsApp...", Toast.LENGTH_SHORT).show();
        });

        downloadAndAddSticker(id, name, publisher, imageUrl, emojisJson, true);
    }

    /**
     * Same import without the progress toast and without opening WhatsApp; a failure appears only
     * in the log.
     */
    @JavascriptInterface
    public void importStickerToPack(String id, String name, String publisher, String imageUrl, String emojisJson) {
        Log.d(TAG, "importStickerToPack (silent background sync): " + imageUrl);
        downloadAndAddSticker(id, name, publisher, imageUrl, emojisJson, false);
    }

    private void downloadAndAddSticker(String id, String name, String publisher, String imageUrl, String emojisJson, boolean launchWhatsAppAfter) {
        executor.execute(() -> {
            importSticker(id, name, publisher, imageUrl, emojisJson, launchWhatsAppAfter);
        });
    }

    /**
     * Opens the given pack without downloading anything, posted to the main thread because it may
     * show toasts and start an activity.
     */
    @JavascriptInterface
    public void openStickerPackInWhatsApp(String id) {
        mainHandler.post(() -> {
            openPackInWhatsApp(id);
        });
    }

    /**
     * Returns a constant true; page script can call it to check whether this bridge is present.
     */
    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    /**
     * Runs on the executor thread. It parses the emojis, makes the URL absolute, downloads into
     * the cache folder, and adds the file to elretor_main through addStickerToPack. The id only
     * shapes the cached file name, because the pack identifier is fixed. Any exception, including
     * HTTP errors and timeouts, ends in the catch below.
     */
    private void importSticker(String id, String name, String publisher, String imageUrl, String emojisJson, boolean launchWhatsAppAfter) {
        try {
            // Parse emojis
            List<String> emojis = new ArrayList<>();
            // Only text starting with [ is parsed as a JSON array. For example, null or "fire"
            // leaves the list empty, so the default pair below is used.
            if (emojisJson != null && emojisJson.startsWith("[")) {
                try {
                    org.json.JSONArray arr = new org.json.JSONArray(emojisJson);
                    for (int i = 0; i < arr.length(); i++) {
                        emojis.add(arr.getString(i));
                    }
                } catch (Exception ignored) {}
            }
            if (emojis.isEmpty()) {
                emojis.add("🔥");
                emojis.add("✨");
            }

            // Resolve relative URLs against the app's server base URL
            String absoluteUrl = imageUrl;
            // A leading slash marks a server-relative path, so /stickers/a.webp becomes the
            // MainActivity base URL plus that path. For any other activity the relative text is
            // kept, and new URL then fails for lack of a protocol.
            if (imageUrl != null && imageUrl.startsWith("/")) {
                if (activity instanceof MainActivity) {
                    absoluteUrl = ((MainActivity) activity).getServerBaseUrl() + imageUrl;
                }
            }

            if (absoluteUrl == null || absoluteUrl.isEmpty()) {
                throw new Exception("Invalid sticker URL");
            }

            // Download file
            File cacheDir = activity.getCacheDir();
            // The name is the id with hyphens turned into underscores plus .webp, so id ab-12
            // gives ab_12.webp, and a null id gets a timestamp name. Downloading the same id again
            // overwrites the cached file.
            File targetFile = new File(cacheDir, (id != null ? id.replace("-", "_") : "sticker_" + System.currentTimeMillis()) + ".webp");
            // Canonical paths are compared, so an id whose .. or separators would lead outside the
            // cache folder is refused before anything is written.
            if (!targetFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new Exception("Invalid sticker id");
            }
            // Non-HTTP schemes pass new URL but fail the cast below with a ClassCastException,
            // which the catch also handles.
            URL url = new URL(absoluteUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // The read timeout applies to each read, not to the whole download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.connect();

            // Only 200 is accepted. Same-protocol redirects are followed automatically, but a
            // switch between http and https arrives as a 3xx and fails here.
            if (conn.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new Exception("HTTP download error: " + conn.getResponseCode());
            }

            // The body is saved as received; its format is not checked here, only named .webp.
            try (InputStream in = conn.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }

            // These defaults match addStickerToPack, which applies the same blank check again.
            String safeName = (name != null && !name.trim().isEmpty()) ? name : "ElreTor";
            String safePublisher = (publisher != null && !publisher.trim().isEmpty()) ? publisher : "publisher.example";

            // Always targets elretor_main whatever id was passed. addStickerToPack is
            // synchronized, so it does not interleave with other edits on the same manager.
            StickerPack targetPack = packManager.addStickerToPack("elretor_main", safeName, safePublisher, targetFile, emojis);
            Log.d(TAG, "Sticker added to pack! Total stickers in pack: " + targetPack.stickers.size());

            if (launchWhatsAppAfter) {
                // Opening is posted only after the pack is saved, so addPackToWhatsApp reads a
                // packs.json that already lists the new sticker.
                mainHandler.post(this::addMainPackToWhatsApp);
            } else {
                mainHandler.post(() -> {
                    Toast.makeText(activity, "Sticker saved to pack!", Toast.LENGTH_SHORT).show();
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Error importing sticker: " + e.getMessage(), e);
            // Silent imports fail without a toast, so only the log records them.
            if (launchWhatsAppAfter) {
                mainHandler.post(() -> {
                    Toast.makeText(activity, "Failed to import sticker: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * Uses the fixed identifier that importSticker writes to, so the pack opened is the one that
     * just received the sticker.
     */
    private void addMainPackToWhatsApp() {
        packManager.addPackToWhatsApp(activity, "elretor_main");
    }

    private void openPackInWhatsApp(String packId) {
        packManager.addPackToWhatsApp(activity, packId);
    }
}
