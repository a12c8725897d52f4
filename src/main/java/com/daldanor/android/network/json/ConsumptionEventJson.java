/*
 * Converts a local consumption event into the JSON body sent to the analytics endpoint, always
 * tagging the platform as android.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;
import com.daldanor.android.models.ConsumptionEvent;

import java.util.Date;

public class ConsumptionEventJson {

    @Expose
    public String platform = "android";

    @Expose
    public Double mediaLocationPercentage;

    @Expose
    public String eventType;

    @Expose
    public String productFileId;

    @Expose
    public String urlRedirectId;

    @Expose
    public Date consumedAt;

    @Expose
    public String epubSectionId;

    public ConsumptionEventJson(ConsumptionEvent event) {
        // A negative percentage becomes null, and this Gson setup omits null fields. For example,
        // -1 drops the field, while 0.5 is sent as 0.5.
        mediaLocationPercentage = event.getMediaLocationPercentage() >= 0 ?
                event.getMediaLocationPercentage() :
                null;
        eventType = event.getEventType();
        productFileId = event.getProductFileId();
        urlRedirectId = event.getUrlRedirectId();
        consumedAt = event.getConsumedAt();
        epubSectionId = event.getEpubSectionId();
    }
}
