/*
 * Shared contract for objects that own files, such as updates and products. It lets File and
 * FileContainerUtils find directories, sync file lists, toggle offline availability and read
 * display data without knowing the concrete owner type.
 */
package com.daldanor.android.models;

import java.util.Date;
import java.util.List;

public interface FileContainer {
    public String getIdentifier();

    public String getUniquePermalink();

    public String getExternalId();

    public void save();

    public String getPreviewUrl();

    public Date getDate();

    public String getTitle();

    public String getName();

    public String getCreatorName();

    public boolean isAvailableOffline();

    public List<File> getFiles();
    public void setAvailableOffline(boolean availableOffline);
    public boolean hasUpdates();
    public String getUrlRedirectExternalId();

}
