/*
 * Answers four URI shapes under AUTHORITY, matched by the UriMatcher filled in onCreate: metadata
 * for all packs, metadata or stickers for one pack id, and stickers_asset for one file. query
 * turns packManager.getPacks() into MatrixCursor rows. openAssetFile asks packManager for a file
 * inside the pack directory and opens it read-only. getType maps each shape to a MIME type, and
 * insert, update and delete always throw.
 */
package com.elretor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the sticker packs to WhatsApp: their metadata, their sticker lists and the image files.
 */
public class StickerContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.elretor.app.stickercontentprovider";
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;
    /**
     * Order matters here: addPackRow fills values by position, so a column moved in this array
     * must move there too.
     */
    private static final String[] METADATA_COLUMNS = {
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"
    };

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private StickerPackManager packManager;

    @Override
    public boolean onCreate() {
        matcher.addURI(AUTHORITY, "metadata", METADATA);
        // Each * matches exactly one path segment, so metadata/a/b matches nothing and is
        // rejected.
        matcher.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        matcher.addURI(AUTHORITY, "stickers/*", STICKERS);
        matcher.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
        packManager = new StickerPackManager(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        // stickers_asset URIs are refused here; their files are only reachable through
        // openAssetFile.
        if (match != METADATA && match != METADATA_SINGLE_PACK && match != STICKERS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(match == STICKERS
                ? new String[] {"sticker_file_name", "sticker_emoji"} : METADATA_COLUMNS);
        // Every pack is scanned without stopping at a hit. An unknown id yields an empty cursor,
        // and a repeated id yields one row for each pack with that id.
        for (StickerPack pack : packManager.getPacks()) {
            if (match == METADATA) {
                addPackRow(cursor, pack);
            } else if (pack.identifier.equals(uri.getLastPathSegment())) {
                if (match == METADATA_SINGLE_PACK) {
                    addPackRow(cursor, pack);
                } else {
                    for (Sticker sticker : pack.stickers) {
                        // Emojis are joined with commas: ["🔥", "✨"] becomes "🔥,✨", and an empty
                        // list becomes an empty string.
                        cursor.addRow(new Object[] {sticker.imageFileName, String.join(",", sticker.emojis)});
                    }
                }
            }
        }
        return cursor;
    }

    private void addPackRow(MatrixCursor cursor, StickerPack pack) {
        // The store link, privacy policy and license columns are always empty strings, and the two
        // flags are sent as 1 or 0.
        cursor.addRow(new Object[] {
                pack.identifier, pack.name, pack.publisher, pack.trayImageFile, "", "",
                pack.publisherEmail, pack.publisherWebsite, "", "", pack.imageDataVersion,
                pack.avoidCache ? 1 : 0, pack.animatedStickerPack ? 1 : 0
        });
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // For stickers_asset/elretor_main/tray.png the segments are [stickers_asset, elretor_main,
        // tray.png], so index 1 is the pack id and index 2 the file name.
        List<String> segments = uri.getPathSegments();
        File file = packManager.copyAssetToPackDirIfMissing(segments.get(1), segments.get(2));
        // A null from the manager means there is no such file, which callers see as
        // FileNotFoundException.
        if (file == null) {
            throw new FileNotFoundException("No sticker file: " + uri);
        }
        // Offset 0 with UNKNOWN_LENGTH hands out the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Only a lowercase .png suffix counts: tray.png gives image/png, while tray.PNG or
                // any other name is reported as image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
