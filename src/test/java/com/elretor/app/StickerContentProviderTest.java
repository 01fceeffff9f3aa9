/*
 * Reads the provider through the activity's ContentResolver as WhatsApp would, after launching
 * MainActivity so the default pack exists. It checks the metadata row and the sticker rows of
 * elretor_main. It also checks that asset requests return the same bytes as the bundled assets,
 * even after a pack file is deleted. Finally it checks how unknown packs, missing files and MIME
 * lookups behave.
 */
package com.elretor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {

    private static final String BASE = "content://com.elretor.app.stickercontentprovider/";

    @Test
    public void whatsAppReadsTheDefaultPack() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ContentResolver resolver = activity.getContentResolver();

        try (Cursor c = resolver.query(Uri.parse(BASE + "metadata"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("elretor_main", c.getString(c.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("ElreTor", c.getString(c.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("tray.png", c.getString(c.getColumnIndexOrThrow("sticker_pack_icon")));
            // image_data_version is stored as a string, so the comparison is against "2".
            assertEquals("2", c.getString(c.getColumnIndexOrThrow("image_data_version")));
            assertEquals("", c.getString(c.getColumnIndexOrThrow("sticker_pack_publisher_email")));
            // Both flags arrive as integers, 1 or 0.
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("animated_sticker_pack")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
        try (Cursor c = resolver.query(Uri.parse(BASE + "stickers/elretor_main"), null, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("starter1.webp", c.getString(0));
            // Column 1 holds the emojis joined with commas.
            assertEquals("🔥,✨", c.getString(1));
        }

        // Deleting starter1.webp checks that opening it through the provider puts back a copy
        // equal to the asset.
        new File(activity.getFilesDir(), "sticker_packs/elretor_main/starter1.webp").delete();
        for (String name : new String[] {"tray.png", "starter1.webp"}) {
            try (InputStream in = resolver.openInputStream(Uri.parse(BASE + "stickers_asset/elretor_main/" + name));
                 InputStream asset = activity.getAssets().open(name)) {
                assertArrayEquals(name, asset.readAllBytes(), in.readAllBytes());
            }
        }
    }

    @Test
    public void unknownPackHasNoRowsAndMissingFileIsNotFound() {
        ContentResolver resolver = Robolectric.setupActivity(MainActivity.class).getContentResolver();
        // An unknown pack id is not an error for query; it just gives zero rows.
        for (String path : new String[] {"metadata/nope", "stickers/nope"}) {
            try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
                assertEquals(path, 0, c.getCount());
            }
        }
        // The manager finds no file for missing.webp, so the provider throws
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse(BASE + "stickers_asset/elretor_main/missing.webp")));
        // getType needs only the .png suffix and opens nothing.
        assertEquals("image/png", resolver.getType(Uri.parse(BASE + "stickers_asset/elretor_main/tray.png")));
    }
}
