/*
 * Records one moment when a file was listened to, watched, read or downloaded, as a row stored
 * through Sugar ORM. Callers use the static fileConsumedNow overloads, which all funnel into the
 * four-argument form. That form stamps the current time and copies the file's external id and its
 * container's redirect id onto a new event. An event whose container has no redirect id is dropped
 * instead of saved.
 */
package com.daldanor.android.models;

import com.orm.SugarRecord;

import java.util.Date;

public class ConsumptionEvent extends SugarRecord<ConsumptionEvent> {
    /**
     * Values stored in eventType; callers pass one of them as consumptionType.
     */
    public static final String LISTEN = "listen";
    public static final String WATCH = "watch";
    public static final String READ = "read";
    public static final String LOCATION_READ = "location_read";
    public static final String DOWNLOAD_ALL = "download_all";
    public static final String DOWNLOAD = "download";
    private String urlRedirectId;
    private String productFileId;
    private String epubSectionId;
    private Date consumedAt;
    private double mediaLocationPercentage;
    private String eventType;

    public double getMediaLocationPercentage() {
        return mediaLocationPercentage;
    }

    public String getEventType() {
        return eventType;
    }

    public String getProductFileId() {
        return productFileId;
    }

    public String getUrlRedirectId() {
        return urlRedirectId;
    }

    public Date getConsumedAt() {
        return consumedAt;
    }

    /**
     * Records a playback position with no EPUB section.
     */
    public static void fileConsumedNow(File file, String consumptionType, double mediaLocationPercentage) {
        fileConsumedNow(file, consumptionType, mediaLocationPercentage, null);
    }

    /**
     * Records an EPUB section and passes -1 as the position when none is known.
     */
    public static void fileConsumedNow(File file, String consumptionType, String epubSectionId) {
        fileConsumedNow(file, consumptionType, -1, epubSectionId);
    }

    public static void fileConsumedNow(File file, String consumptionType) {
        fileConsumedNow(file, consumptionType, -1, null);
    }

    /**
     * The file must have a container, since its redirect id is read through getContainer().
     */
    public static void fileConsumedNow(File file, String consumptionType, double mediaLocationPercentage, String epubSectionId) {
        ConsumptionEvent ce = new ConsumptionEvent();
        ce.mediaLocationPercentage = mediaLocationPercentage;
        ce.eventType = consumptionType;
        ce.productFileId = file.getExternalId();
        ce.urlRedirectId = file.getContainer().getUrlRedirectExternalId();
        ce.consumedAt = new Date();
        ce.epubSectionId = epubSectionId;
        // Events without a redirect id are never persisted, so they leave no row at all.
        if (ce.getUrlRedirectId() != null) ce.save();
    }

    public String getEpubSectionId() {
        return epubSectionId;
    }
}
