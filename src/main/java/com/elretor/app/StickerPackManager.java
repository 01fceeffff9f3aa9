/*
 * Keeps sticker packs as one JSON metadata file plus image files under the app's internal files
 * directory, and hands a chosen pack to WhatsApp. The constructor creates the sticker_packs
 * folder, then initDefaultPackIfNeeded seeds or migrates packs.json and recopies the bundled tray
 * and starter assets. Changes follow one cycle: getPacks builds a fresh list, the caller edits it,
 * and savePacks rewrites the whole file from it. getPacks, savePacks and addStickerToPack are
 * synchronized on the instance, so calls on one manager do not interleave. addStickerToPack copies
 * an image into a pack folder and records it, and addPackToWhatsApp restores missing files before
 * sending the enable intent.
 */
package com.elretor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerPackManager {

    private static final String TAG = "StickerPackManager";
    /**
     * Passed to startActivityForResult so the calling activity can recognise the result of the
     * enable-pack intent.
     */
    public static final int ADD_PACK_REQUEST_CODE = 200;
    /**
     * Checked in this order in addPackToWhatsApp; the business package is used only when the
     * standard one is not installed.
     */
    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    public static final String WHATSAPP_BUSINESS_PACKAGE_NAME = "com.whatsapp.w4b";
    /**
     * Extra keys attached to the enable intent, carrying the pack identifier, the content provider
     * authority and the display name.
     */
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";

    /**
     * Holds the application context rather than the caller's, so a long-lived manager does not
     * keep an activity alive.
     */
    private final Context context;
    /**
     * Root folder; each pack gets a subfolder named after its identifier, created through
     * getPackDir.
     */
    private final File packsDir;
    /**
     * Single JSON array holding all packs; savePacks replaces it by renaming a temp file, and
     * getPacks moves it to packs.json.damaged when it cannot be parsed.
     */
    private final File configFile;

    public StickerPackManager(Context context) {
        this.context = context.getApplicationContext();
        this.packsDir = new File(this.context.getFilesDir(), "sticker_packs");
        if (!this.packsDir.exists()) {
            this.packsDir.mkdirs();
        }
        this.configFile = new File(packsDir, "packs.json");
        // Runs last because it reads and writes configFile and the pack folders, which need
        // packsDir and configFile to be set first.
        initDefaultPackIfNeeded();
    }

    /**
     * Copies a bundled asset byte for byte into targetFile. With overwrite false, an existing
     * non-empty file is kept, while an empty one counts as missing and is rewritten. Any failure,
     * including a missing asset, is only logged, so callers cannot tell from this call whether the
     * target now exists and must check the file themselves, as copyAssetToPackDirIfMissing does.
     */
    private void copyAssetToInternalStorage(String assetName, File targetFile, boolean overwrite) {
        try {
            if (!overwrite && targetFile.exists() && targetFile.length() > 0) {
                return; // Already exists
            }
            try (InputStream in = context.getAssets().open(assetName);
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[4096];
                int len;
                // read returns -1 at end of stream and never 0 for a 4096-byte buffer, so the > 0
                // test ends the loop at the same point.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                Log.d(TAG, "Successfully copied asset " + assetName + " -> " + targetFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "Asset copy skipped / not found: " + assetName + " - " + e.getMessage());
        }
    }

    /**
     * Copies src over dst. Unlike the asset copy, errors are logged and then rethrown, so
     * addStickerToPack fails instead of recording a sticker whose file was not written.
     */
    private void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "File copy error: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Called only from the constructor. With no packs, it creates and saves the default
     * elretor_main pack with three starter stickers. Otherwise it normalises tray names and old
     * image data versions in memory and saves only if something changed. In both cases the bundled
     * tray and starter files are overwritten in the elretor_main folder, and in the else branch
     * also in the folder of every listed pack.
     */
    private void initDefaultPackIfNeeded() {
        // Read before the copies. If packs.json is unreadable, getPacks has already moved it aside
        // and returns an empty list, so the default pack is written anew.
        List<StickerPack> packs = getPacks();
        // getPackDir also creates the folder, so the copies below have a directory to write into.
        File packDir = getPackDir("elretor_main");

        // Always refresh tray and default starter stickers in internal storage on every startup
        copyAssetToInternalStorage("tray.png", new File(packDir, "tray.png"), true);
        copyAssetToInternalStorage("starter1.webp", new File(packDir, "starter1.webp"), true);
        copyAssetToInternalStorage("starter2.webp", new File(packDir, "starter2.webp"), true);
        copyAssetToInternalStorage("starter3.webp", new File(packDir, "starter3.webp"), true);

        // Empty covers both a missing config file and one that getPacks could not parse.
        if (packs.isEmpty()) {
            StickerPack mainPack = new StickerPack(
                    "elretor_main",
                    "ElreTor",
                    "publisher.example",
                    "tray.png"
            );
            mainPack.publisherWebsite = "https://publisher.example";
            mainPack.animatedStickerPack = true;
            mainPack.avoidCache = false;
            // Version 2 is the same default that getPacks and savePacks apply; the migration below
            // raises a saved 1 to 2.
            mainPack.imageDataVersion = "2";

            // Each starter sticker gets two emojis, and its file name matches the asset copied
            // above.
            mainPack.stickers.add(new Sticker("starter1.webp", Arrays.asList("🔥", "✨")));
            mainPack.stickers.add(new Sticker("starter2.webp", Arrays.asList("😂", "🎉")));
            mainPack.stickers.add(new Sticker("starter3.webp", Arrays.asList("🚀", "⭐")));

            packs.add(mainPack);
            // Persists the new pack so that later getPacks calls return it instead of an empty
            // list.
            savePacks(packs);
        } else {
            // Migrate existing packs to tray.png instead of a .webp or missing tray file
            boolean modified = false;
            for (StickerPack pack : packs) {
                // The null test comes first so the string calls cannot throw; getPacks applies the
                // same .webp and empty-name rule when loading.
                if (pack.trayImageFile == null || pack.trayImageFile.endsWith(".webp") || pack.trayImageFile.isEmpty()) {
                    pack.trayImageFile = "tray.png";
                    modified = true;
                }
                // Only an exact "1" is raised; other values, such as the millisecond timestamps
                // that addStickerToPack writes, are left alone.
                if ("1".equals(pack.imageDataVersion)) {
                    pack.imageDataVersion = "2";
                    modified = true;
                }
                // Also ensure tray.png and starters are copied for this pack directory
                File pDir = getPackDir(pack.identifier);
                copyAssetToInternalStorage("tray.png", new File(pDir, "tray.png"), true);
                copyAssetToInternalStorage("starter1.webp", new File(pDir, "starter1.webp"), true);
                copyAssetToInternalStorage("starter2.webp", new File(pDir, "starter2.webp"), true);
                copyAssetToInternalStorage("starter3.webp", new File(pDir, "starter3.webp"), true);
            }
            // Saving only on change avoids rewriting packs.json at each startup when nothing was
            // migrated.
            if (modified) {
                savePacks(packs);
            }
        }
    }

    public File getPacksDir() {
        return packsDir;
    }

    /**
     * Creates the folder on demand, so callers can write into the result right away; every method
     * here that touches a pack's files goes through this one.
     */
    public File getPackDir(String packId) {
        File dir = new File(packsDir, packId);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Parses packs.json into new objects on every call, so each caller gets its own list to edit
     * and must hand it to savePacks to keep changes. Optional keys fall back to defaults, but a
     * missing identifier, name, publisher or imageFileName makes getString throw, which ends
     * parsing at that entry.
     */
    public synchronized List<StickerPack> getPacks() {
        List<StickerPack> packs = new ArrayList<>();
        // No file yet means no packs, and initDefaultPackIfNeeded then creates the default one.
        if (!configFile.exists()) return packs;

        try (FileInputStream fis = new FileInputStream(configFile)) {
            // The buffer is sized to the whole file and filled by one read call; the returned
            // count, not the buffer size, bounds the decoded text.
            byte[] buffer = new byte[(int) configFile.length()];
            int read = fis.read(buffer);
            // An empty file yields no packs and is not moved aside as damaged.
            if (read <= 0) return packs;
            String json = new String(buffer, 0, read, "UTF-8");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Tray names ending in .webp, or empty, become tray.png; for example, a stored
                // "tray.webp" loads as "tray.png", and the change reaches disk only on the next
                // save.
                String trayFile = obj.optString("trayImageFile", "tray.png");
                if (trayFile.endsWith(".webp") || trayFile.isEmpty()) {
                    trayFile = "tray.png";
                }
                StickerPack pack = new StickerPack(
                        obj.getString("identifier"),
                        obj.getString("name"),
                        obj.getString("publisher"),
                        trayFile
                );
                // Absent keys default to animated true, image data version "2", and an empty
                // publisher email and website.
                pack.animatedStickerPack = obj.optBoolean("animatedStickerPack", true);
                pack.imageDataVersion = obj.optString("imageDataVersion", "2");
                pack.publisherEmail = obj.optString("publisherEmail", "");
                pack.publisherWebsite = obj.optString("publisherWebsite", "");

                JSONArray stickersArr = obj.optJSONArray("stickers");
                if (stickersArr != null) {
                    for (int j = 0; j < stickersArr.length(); j++) {
                        JSONObject sObj = stickersArr.getJSONObject(j);
                        String fileName = sObj.getString("imageFileName");
                        List<String> emojis = new ArrayList<>();
                        JSONArray emojisArr = sObj.optJSONArray("emojis");
                        if (emojisArr != null) {
                            for (int k = 0; k < emojisArr.length(); k++) {
                                emojis.add(emojisArr.getString(k));
                            }
                        }
                        // A sticker saved with no emojis gets the same default pair that
                        // addStickerToPack and WebAppInterface use.
                        if (emojis.isEmpty()) {
                            emojis.add("🔥");
                            emojis.add("✨");
                        }
                        pack.stickers.add(new Sticker(fileName, emojis));
                    }
                }
                packs.add(pack);
            }
        } catch (Exception e) {
            // Packs parsed before the failing entry stay in the list and are returned. A later
            // save then writes only those packs to a new packs.json.
            Log.e(TAG, "Error reading packs: " + e.getMessage(), e);
            // Keep the unreadable file aside so that the next save cannot overwrite the user's packs
            configFile.renameTo(new File(packsDir, "packs.json.damaged"));
        }
        return packs;
    }

    /**
     * Writes the given list as the complete new content of packs.json, so packs left out of the
     * list are dropped. Failures, including a failed rename, are only logged. The caller cannot
     * tell whether the save succeeded, and in that case the previous file stays in place.
     */
    public synchronized void savePacks(List<StickerPack> packs) {
        try {
            JSONArray arr = new JSONArray();
            for (StickerPack pack : packs) {
                JSONObject obj = new JSONObject();
                obj.put("identifier", pack.identifier);
                obj.put("name", pack.name);
                obj.put("publisher", pack.publisher);
                // A null tray or version is written as tray.png and "2", the same defaults that
                // getPacks applies when reading.
                String safeTray = pack.trayImageFile != null ? pack.trayImageFile : "tray.png";
                obj.put("trayImageFile", safeTray);
                obj.put("animatedStickerPack", pack.animatedStickerPack);
                String safeVersion = pack.imageDataVersion != null ? pack.imageDataVersion : "2";
                obj.put("imageDataVersion", safeVersion);
                // JSONObject.put with a null value removes the key, so a null email or website is
                // simply absent and reads back as an empty string.
                obj.put("publisherEmail", pack.publisherEmail);
                obj.put("publisherWebsite", pack.publisherWebsite);

                JSONArray stickersArr = new JSONArray();
                for (Sticker sticker : pack.stickers) {
                    JSONObject sObj = new JSONObject();
                    sObj.put("imageFileName", sticker.imageFileName);
                    JSONArray emojisArr = new JSONArray();
                    for (String e : sticker.emojis) {
                        emojisArr.put(e);
                    }
                    sObj.put("emojis", emojisArr);
                    stickersArr.put(sObj);
                }
                obj.put("stickers", stickersArr);
                arr.put(obj);
            }

            // Write a temporary file and rename it, so that a crash never leaves a partly written config
            File tmpFile = new File(packsDir, "packs.json.tmp");
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                // toString(2) indents with two spaces; the text is written as UTF-8 to match the
                // decoding in getPacks.
                fos.write(arr.toString(2).getBytes("UTF-8"));
                // Syncing inside the try means an I/O error surfaces before the rename, so the
                // previous packs.json is kept.
                fos.getFD().sync();
            }
            // A false return from renameTo is turned into an exception so it is logged like the
            // other failures.
            if (!tmpFile.renameTo(configFile)) {
                throw new IOException("Could not replace " + configFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving packs: " + e.getMessage(), e);
        }
    }

    /**
     * Adds or replaces a sticker in pack packId and returns the updated pack from the list that
     * was saved. A missing pack is created, while an existing one gets a new name, publisher,
     * website, tray name and image data version. The image is copied under its own file name, any
     * older entry with that name is dropped, the new entry goes first, and the pack is topped up
     * with starters to three stickers before saving.
     */
    public synchronized StickerPack addStickerToPack(
            String packId,
            String packName,
            String publisherName,
            File imageFile,
            List<String> emojis
    ) throws IOException {
        List<StickerPack> packs = getPacks();
        StickerPack targetPack = null;
        for (StickerPack p : packs) {
            if (p.identifier.equals(packId)) {
                targetPack = p;
                break;
            }
        }

        // Blank or null values fall back to ElreTor and the default publisher, so both fields are
        // always non-empty.
        String safeName = (packName != null && !packName.trim().isEmpty()) ? packName : "ElreTor";
        String safePublisher = (publisherName != null && !publisherName.trim().isEmpty()) ? publisherName : "publisher.example";

        if (targetPack == null) {
            targetPack = new StickerPack(packId, safeName, safePublisher, "tray.png");
            targetPack.publisherWebsite = "https://publisher.example";
            targetPack.animatedStickerPack = true;
            // Both branches set the version to the current time in milliseconds, so each added
            // sticker gives the pack a new value.
            targetPack.imageDataVersion = String.valueOf(System.currentTimeMillis());

            // Copy tray image as PNG into this new custom pack directory
            File pDir = getPackDir(packId);
            copyAssetToInternalStorage("tray.png", new File(pDir, "tray.png"), true);
            // Added to the same list that savePacks writes at the end, so the new pack is stored
            // together with the others.
            packs.add(targetPack);
        } else {
            // An existing pack takes the latest caller's name and publisher, so the last import
            // decides how the pack is labelled.
            targetPack.name = safeName;
            targetPack.publisher = safePublisher;
            targetPack.publisherWebsite = "https://publisher.example";
            targetPack.trayImageFile = "tray.png";
            targetPack.imageDataVersion = String.valueOf(System.currentTimeMillis());
            
            // Ensure existing pack updates with PNG tray image
            File pDir = getPackDir(packId);
            copyAssetToInternalStorage("tray.png", new File(pDir, "tray.png"), true);
        }

        File targetDir = getPackDir(packId);
        // Only the file's name is used, so a later image with the same name replaces both the
        // earlier file and its entry.
        String safeFileName = imageFile.getName();
        File targetFile = new File(targetDir, safeFileName);
        // Copied before the list is changed, so an IOException leaves packs.json as it was.
        copyFile(imageFile, targetFile);

        // Walks backwards so that removing an index does not skip the entry that shifts into it;
        // every entry with the name is removed.
        for (int i = targetPack.stickers.size() - 1; i >= 0; i--) {
            if (targetPack.stickers.get(i).imageFileName.equals(safeFileName)) {
                targetPack.stickers.remove(i);
            }
        }

        List<String> safeEmojis = (emojis != null && !emojis.isEmpty()) ? emojis : Arrays.asList("🔥", "✨");
        // Index 0 puts the newest sticker at the front of the pack.
        targetPack.stickers.add(0, new Sticker(safeFileName, safeEmojis));

        // Pad the pack with starter stickers up to a minimum of three
        while (targetPack.stickers.size() < 3) {
            // The name follows the current size. A pack holding only the new sticker gets
            // starter2.webp, then starter3.webp, ending with three entries.
            String starterName = "starter" + (targetPack.stickers.size() + 1) + ".webp";
            copyAssetToInternalStorage(starterName, new File(targetDir, starterName), true);
            targetPack.stickers.add(new Sticker(starterName, Arrays.asList("🔥", "✨")));
        }

        // Saves the whole list, so untouched packs are written back with the defaults getPacks
        // filled in.
        savePacks(packs);
        return targetPack;
    }

    /**
     * Returns the pack-folder file for assetFileName, copying the bundled asset only when the file
     * is missing or empty. A null result means no file exists after the attempt.
     */
    public File copyAssetToPackDirIfMissing(String packId, String assetFileName) {
        File pDir = getPackDir(packId);
        File f = new File(pDir, assetFileName);
        if (!f.exists() || f.length() == 0) {
            copyAssetToInternalStorage(assetFileName, f, true);
        }
        return f.exists() ? f : null;
    }

    /**
     * Launch WhatsApp intent to add sticker pack
     */
    public void addPackToWhatsApp(Activity activity, String packId) {
        // Looks the pack up fresh from packs.json; an unknown packId falls back to the first
        // stored pack instead of failing.
        List<StickerPack> packs = getPacks();
        StickerPack targetPack = null;
        for (StickerPack p : packs) {
            if (p.identifier.equals(packId)) {
                targetPack = p;
                break;
            }
        }

        if (targetPack == null && !packs.isEmpty()) {
            targetPack = packs.get(0);
        }

        // Reached only when no packs are stored at all.
        if (targetPack == null) {
            Toast.makeText(activity, "No sticker pack found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Ensure tray image and all stickers are actually copied as physical files right before adding
        File pDir = getPackDir(targetPack.identifier);
        // overwrite false keeps an existing non-empty tray file, and sticker files below are
        // restored from assets only when missing or empty.
        copyAssetToInternalStorage("tray.png", new File(pDir, "tray.png"), false);

        for (Sticker s : targetPack.stickers) {
            File f = new File(pDir, s.imageFileName);
            if (!f.exists() || f.length() == 0) {
                copyAssetToInternalStorage(s.imageFileName, f, true);
            }
        }

        Intent intent = new Intent();
        // The intent carries only the identifier, the provider authority and the name, not the
        // files themselves.
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra(EXTRA_STICKER_PACK_ID, targetPack.identifier);
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, "com.elretor.app.stickercontentprovider");
        intent.putExtra(EXTRA_STICKER_PACK_NAME, targetPack.name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The standard package is preferred. startActivityForResult reports back to the
            // activity under ADD_PACK_REQUEST_CODE.
            if (isPackageInstalled(WHATSAPP_PACKAGE_NAME, activity.getPackageManager())) {
                intent.setPackage(WHATSAPP_PACKAGE_NAME);
                activity.startActivityForResult(intent, ADD_PACK_REQUEST_CODE);
            } else if (isPackageInstalled(WHATSAPP_BUSINESS_PACKAGE_NAME, activity.getPackageManager())) {
                intent.setPackage(WHATSAPP_BUSINESS_PACKAGE_NAME);
                activity.startActivityForResult(intent, ADD_PACK_REQUEST_CODE);
            } else {
                Toast.makeText(activity, "WhatsApp is not installed on this device", Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            // Reached when the package is installed but no activity accepts this action.
            Toast.makeText(activity, "Failed to launch WhatsApp: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app, and that case maps to false.
     */
    private boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
