/*
 * Exercises StickerPackManager against a freshly launched MainActivity. It covers adding stickers
 * to existing and new packs, rewriting an older packs.json, and setting a broken packs.json aside.
 * In the last two tests the file is written between two launches, and the checks run after the
 * second launch.
 */
package com.elretor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerPackManagerTest {

    @Test
    public void stickerGoesFirstReplacesSameNameAndPadsNewPack() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        StickerPackManager manager = new StickerPackManager(activity);
        File image = new File(activity.getCacheDir(), "starter2.webp");
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        // An image named like an existing sticker replaces it and moves to the front: [starter1,
        // starter2, starter3] becomes [starter2, starter1, starter3], still three entries.
        StickerPack pack = manager.addStickerToPack("elretor_main", "ElreTor", null, image, Arrays.asList("😎"));
        assertEquals(Arrays.asList("starter2.webp", "starter1.webp", "starter3.webp"), fileNames(pack));
        assertEquals(Arrays.asList("😎"), pack.stickers.get(0).emojis);
        // Three bytes on disk prove the pack file was overwritten with the new image.
        assertEquals(3, new File(manager.getPackDir("elretor_main"), "starter2.webp").length());

        File other = new File(activity.getCacheDir(), "new.webp");
        Files.write(other.toPath(), new byte[] {4});
        // A new pack id with null name, publisher and emojis is created. Its list is filled out to
        // three entries with starter2.webp and starter3.webp.
        StickerPack otherPack = manager.addStickerToPack("other", null, null, other, null);
        assertEquals(Arrays.asList("new.webp", "starter2.webp", "starter3.webp"), fileNames(otherPack));
        assertEquals(2, manager.getPacks().size());
    }

    @Test
    public void savedPackIsMigratedAtNextStart() throws Exception {
        File packsDir = new File(Robolectric.setupActivity(MainActivity.class).getFilesDir(), "sticker_packs");
        try (FileOutputStream out = new FileOutputStream(new File(packsDir, "packs.json"))) {
            // Old-style entry with tray.webp and image data version 1.
            out.write(("[{\"identifier\":\"old\",\"name\":\"Old\",\"publisher\":\"p\",\"trayImageFile\":\"tray.webp\","
                    + "\"imageDataVersion\":\"1\",\"stickers\":[{\"imageFileName\":\"a.webp\"}]}]")
                    .getBytes(StandardCharsets.UTF_8));
        }

        Robolectric.setupActivity(MainActivity.class);
        String saved = new String(Files.readAllBytes(new File(packsDir, "packs.json").toPath()), StandardCharsets.UTF_8);
        // The match depends on the saved JSON writing a space after each colon.
        assertTrue(saved, saved.contains("\"trayImageFile\": \"tray.png\"") && saved.contains("\"imageDataVersion\": \"2\""));
        assertTrue(new File(packsDir, "old/tray.png").length() > 0);
    }

    @Test
    public void damagedConfigIsKeptAsideAndNotOverwritten() throws Exception {
        File packsDir = new File(Robolectric.setupActivity(MainActivity.class).getFilesDir(), "sticker_packs");
        // Cut off in the middle of a key so it cannot be parsed.
        byte[] damaged = "[{\"identifier\":\"mine\",\"name\":\"Mine\",\"publ".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(packsDir, "packs.json").toPath(), damaged);

        Robolectric.setupActivity(MainActivity.class);
        // The unreadable bytes must reappear unchanged under packs.json.damaged.
        assertArrayEquals(damaged, Files.readAllBytes(new File(packsDir, "packs.json.damaged").toPath()));
    }

    private static List<String> fileNames(StickerPack pack) {
        return pack.stickers.stream().map(s -> s.imageFileName).collect(java.util.stream.Collectors.toList());
    }
}
