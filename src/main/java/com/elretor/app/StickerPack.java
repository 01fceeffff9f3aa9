/*
 * Mutable pack record whose fields become the provider's metadata row. stickers starts empty and
 * cannot be reassigned, and its order is the order in which the provider lists stickers.
 */
package com.elretor.app;

import java.util.ArrayList;
import java.util.List;

public class StickerPack {

    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String publisherEmail;
    public String publisherWebsite;
    public String imageDataVersion;
    public boolean animatedStickerPack;
    public boolean avoidCache;
    public final List<Sticker> stickers = new ArrayList<>();

    public StickerPack(String identifier, String name, String publisher, String trayImageFile) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
    }
}
