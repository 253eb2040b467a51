/*
 * Plain holder with public fields. The constructor sets eight of the pack's string details. The
 * sticker list, both store links and isWhitelisted are filled afterwards through their setters, so
 * until then they stay null or false.
 */
package com.pelridex.albums.data;

import java.util.List;

/**
 * A sticker pack as read from its contents.json under files/stickerpacks/&lt;identifier&gt;/.
 */
public class StickerPack implements RecyclerItem {
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    public String publisherEmail;
    public String publisherWebsite;
    public String privacyPolicyWebsite;
    public String licenseAgreementWebsite;
    public String androidPlayStoreLink;
    public String iosAppStoreLink;
    /**
     * Null until setStickers is called.
     */
    public List<Sticker> stickers;
    /**
     * True once WhatsApp reports the pack as added.
     */
    public boolean isWhitelisted;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile,
                       String publisherEmail, String publisherWebsite, String privacyPolicyWebsite,
                       String licenseAgreementWebsite) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayImageFile = trayImageFile;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setIosAppStoreLink(String iosAppStoreLink) {
        this.iosAppStoreLink = iosAppStoreLink;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    @Override
    public List<Integer> getGenreIds() {
        // Returns null; callers must handle a missing genre list for a pack.
        return null;
    }
}
