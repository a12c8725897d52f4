package com.daldanor.android.models;

import android.support.v4.util.ArrayMap;

import com.daldanor.android.DaldanorApplication;

public class FileContainerUtils {

    /**
     * The incoming array is authoritative. Known files, matched by external id, are updated in
     * place and keep their row and download state; new ones are saved. Files missing from the
     * array are deleted from disk and from the database. A null array changes nothing, while an
     * empty array deletes everything.
     */
    static public void syncFiles(FileContainer container, File[] files) {
        if (files == null) return;
        // Create a hashmap that keys the incoming data's file external_id to the file.
        ArrayMap<String, File> fileMap = new ArrayMap<String, File>();
        for (File f : container.getFiles()) {
            fileMap.put(f.getExternalId(), f);
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String externalId = file.getExternalId();
            // If we already have the file, then update the object with new data.
            if (fileMap.containsKey(externalId)) {
                File oldFile = fileMap.get(externalId);
                oldFile.copyFrom(file);
                file = oldFile;
                // Removed so that only files absent from the incoming data remain for deletion.
                fileMap.remove(externalId);
            }
            file.setOwner(container);
            // The index becomes the stored display order.
            file.setPosition(i);
            file.save();
        }
        // Delete any files associated with this container that no longer exist.
        for (File file : fileMap.values()) {
            file.deleteFile(true);
        }
    }

    /**
     * Yields <externalFilesDir>/<containerExternalId>, with no trailing slash.
     */
    public static String getFilesDirFromRoot(FileContainer container) {
        return DaldanorApplication.getInstance().getExternalFilesDir(null) + "/" + getFilesDir(container);
    }

    public static String getFilesDir(FileContainer container) {
        return container.getExternalId();
    }
}
