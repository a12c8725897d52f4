/*
 * Shared view of a purchased library entry: row id, display data, purchase date, placeholder
 * status and an offline-availability flag that callers can change and save.
 */
package com.daldanor.android.models;

import java.util.Date;

public interface LibraryItem {
    public Long getId();

    public String getName();

    public String getPreviewUrl();

    public Date getPurchasedAt();

    public String getCreatorName();

    public void save();

    public boolean isAvailableOffline();

    public boolean isPlaceholderProduct();

    public String getUniquePermalink();

    public void setAvailableOffline(boolean availableOffline);
}
