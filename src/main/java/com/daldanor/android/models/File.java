/*
 * Describes a file owned by a product or an update, stored with Sugar ORM and partly filled from
 * JSON through the @Expose fields. Its place on disk comes from the owner: external files dir,
 * then the container's external id, then the file's external id, then its name. The owner is found
 * again on each use from ownerIsProduct and ownerIdentifier. The filetype picks which in-app
 * viewer open() launches. isDownloaded checks the disk and any pending download id rather than the
 * stored downloaded flag.
 */
package com.daldanor.android.models;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Sets;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.daldanor.android.DeleteFileTask;
import com.daldanor.android.EPUBViewerActivity;
import com.daldanor.android.PDFViewerActivity;
import com.daldanor.android.Utils;
import com.daldanor.android.audio.MusicPlayerActivity;
import com.daldanor.android.product.FileListFragment;
import com.daldanor.android.product.ProductActivity;
import com.daldanor.android.video.VideoPlayerActivity;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

public class File extends SugarRecord<File> {
    /**
     * Matching is case-sensitive and has no dot, so "MP3" or ".mp3" falls through to OTHER.
     */
    private static Set<String> MUSIC_EXTENSIONS = Sets.newHashSet("mp3", "m4a", "aac", "wav");
    private static Set<String> VIDEO_EXTENSIONS = Sets.newHashSet("mp4");
    private static Set<String> PDF_EXTENTIONS = Sets.newHashSet("pdf");
    private static Set<String> EPUB_EXTENTIONS = Sets.newHashSet("epub");

    // JSON Attributes
    @Expose
    private String name;

    @Expose
    private String filetype;

    @Expose
    private String downloadUrl;

    @Expose
    private String streamingUrl;

    /**
     * The JSON key "id" fills this field, and findByExternalId and the consumption viewers key on
     * it.
     */
    @Expose
    @SerializedName("id")
    private String externalId;

    private String productExternalId;

    /**
     * Chooses how ownerIdentifier is read: a Product row id if true, a GRUpdate external id if
     * false.
     */
    private boolean ownerIsProduct;

    /**
     * For product owners this may be a numeric row id or a permalink; getProductOwnerIdentifier
     * rewrites a permalink into the row id.
     */
    private String ownerIdentifier;

    private String productUniquePermalink;

    @Expose
    private Date createdAt;

    /**
     * Persisted but not read by isDownloaded, which checks the file on disk instead.
     */
    private boolean downloaded;

    /**
     * Not persisted; getPath fills it once and then reuses it.
     */
    @Ignore
    private String path;

    public enum MediaType {
        MUSIC, VIDEO, PDF, EPUB, OTHER
    }

    /**
     * Index within the owner's file list; syncFiles sets it, and findByOwnerIdentifier sorts by
     * it.
     */
    private int position;
    /**
     * Non-null while a download is in progress, which makes isDownloading true and isDownloaded
     * false.
     */
    private Long downloadId;

    public File() {
    }

    @Nullable
    public static File findByExternalId(String id) {
        // Returns the first match, or null when no row has this id.
        List<File> files = File.find(File.class, "external_Id = ?", id);
        return files.size() == 0 ? null : files.get(0);
    }

    @Nullable
    public static File findByDownloadId(Long id) {
        // The id must be non-null, because it is turned into the query argument with toString().
        List<File> files = File.find(File.class, "download_Id = ?", id.toString());
        return files.size() == 0 ? null : files.get(0);
    }

    public static List<File> findByOwnerIdentifier(String identifier) {
        // Rows come back in ascending position order, matching the server's order as saved by
        // syncFiles.
        return File.find(File.class, "owner_identifier = ?", new String[]{identifier}, null, "position", null);
    }

    /**
     * Fills in createdAt with the current time only when it is missing, so earlier timestamps are
     * kept.
     */
    public void safeSave() {
        if (this.getCreatedAt() == null) {
            setCreatedAt(Calendar.getInstance().getTime());
        }
        this.save();
    }

    /**
     * Moves a file from the old layout "<dir>/<externalId><ext>" to "<dir>/<externalId>/<name>".
     * No dot is inserted, so id "abc" with filetype "pdf" is looked for at ".../abcpdf". It does
     * nothing if the owner or the old file is missing.
     */
    public void moveToNewFileName() {
        String oldPath;
        if ((oldPath = getOldFilePath()) == null) return;
        java.io.File oldFile = new java.io.File(oldPath);
        Utils.log(this.getName());
        if (!oldFile.exists()) {
            Utils.log("old file doesn't exist");
            return;
        }
        String fullFilePath = this.getFileDirectoryFromRoot();
        if (fullFilePath == null) return;
        java.io.File newFile = this.getIoFile();
        java.io.File newDir = new java.io.File(fullFilePath);
        if (newFile == null) return;
        // The target directory is created first, because renameTo fails when the parent is
        // missing; mkdirs returns false if it already exists, and that result is only logged.
        boolean mkdirs = newDir.mkdirs();
        boolean rename = oldFile.renameTo(newFile);
        Utils.log(this.getName(), "rename", rename, "mkdirs", mkdirs, "exists", oldFile.exists(), newFile.exists());

    }

    /**
     * Copies only server-provided fields and leaves identity, owner, position and download state
     * as they are. A null streaming URL becomes "", which isStreamable treats as no URL.
     */
    public void copyFrom(File other) {
        setName(other.getName());
        setDownloadUrl(other.getDownloadUrl());
        setFiletype(other.getFiletype());
        setStreamingUrl(other.getStreamingUrl() == null ? "" : other.getStreamingUrl());
        setCreatedAt(other.getCreatedAt());
    }

    /**
     * Extracts a downloaded EPUB into its own file directory, next to the archive, so getEPUBUri
     * can point at the result. Returns false for other files or on any I/O error, possibly after a
     * partial extraction.
     */
    public boolean unZip() {
        // Only downloaded EPUB files are unzipped
        if (!isDownloaded()) return false;
        if (getMediaType() != MediaType.EPUB) return false;


        String path = getFileDirectoryFromRoot();

        try {
            InputStream is = new FileInputStream(path + getFileName());
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            byte[] buffer = new byte[1024];
            // The trailing separator stops a sibling with the same prefix from passing the check:
            // base "/x/abc/" does not match "/x/abcd/f".
            String canonicalBase = new java.io.File(path).getCanonicalPath() + java.io.File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                java.io.File fmd = new java.io.File(path + filename);
                // An entry whose resolved path lands outside the base directory, for example
                // "../f", is skipped and not written.
                if (!fmd.getCanonicalPath().startsWith(canonicalBase)) {
                    continue;
                }
                // Parents are made for every entry, so a file can come before its directory entry;
                // directory entries then write nothing.
                fmd.getParentFile().mkdirs();
                if (ze.isDirectory()) {
                    continue;
                }

                // An existing file at this path is overwritten.
                FileOutputStream fout = new FileOutputStream(path + filename);

                try {
                    int count;
                    // Copies the current entry in 1 KB chunks until read returns -1 at the end of
                    // the entry.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }

                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            Utils.log("Unzipping", e);
            return false;
        }

        return true;
    }

    /**
     * The target activity receives only the file's external id, under the "id" extra.
     */
    private Intent consumptionIntent(Activity context, Class<? extends Activity> cls) {
        Intent i = new Intent(context, cls);
        i.putExtra("id", this.getExternalId());
        return i;
    }

    private Intent openIntent() {
        // The extension is passed without a dot, as MimeTypeMap expects; an unknown extension
        // gives a null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.getFileExtension());
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(getUri(), type);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return i;
    }

    /**
     * Does nothing unless the file is on disk or streamable. Media types open in-app viewers even
     * when only streamable, and forceOtherApp always hands off to an external app. If no app can
     * handle the intent, a toast names the extension instead.
     */
    public void open(Activity context, boolean forceOtherApp) {
        if (!(this.isDownloaded() || (this.isStreamable()))) return;
        Intent i = null;

        if (forceOtherApp) {
            i = openIntent();
        } else {
            switch (this.getMediaType()) {
                case MUSIC:
                    i = consumptionIntent(context, MusicPlayerActivity.class);
                    break;
                case VIDEO:
                    i = consumptionIntent(context, VideoPlayerActivity.class);
                    break;
                case PDF:
                    i = consumptionIntent(context, PDFViewerActivity.class);
                    break;
                case EPUB:
                    i = consumptionIntent(context, EPUBViewerActivity.class);
                    break;
                case OTHER:
                    // A streamable file of unknown type that is not on disk goes to the video
                    // player, the only in-app path for it.
                    if (isStreamable() && !isDownloaded()) {
                        i = consumptionIntent(context, VideoPlayerActivity.class);
                    } else {
                        FlurryAgent.logEvent("Product_File_Sent_To_Other_Application", this.getFlurryParams());
                        i = openIntent();
                    }
            }
        }

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Please install an app that can view " + getFileExtension() + " files.", Toast.LENGTH_LONG).show();
        }
    }


    public void deleteFile(boolean deleteFromDb) {
        deleteFile(deleteFromDb, null);
    }

    /**
     * The directory is computed now, while the owner can still be resolved, and handed to
     * DeleteFileTask with this file; f may be null.
     */
    public void deleteFile(boolean deleteFromDb, FileListFragment f) {
        DeleteFileTask task = new DeleteFileTask(f, deleteFromDb, this.getFileDirectoryFromRoot());
        task.execute(this);
    }

    @Override
    public String toString() {
        // path is printed twice: first the cached field, which may still be null, then getPath(),
        // which fills the cache.
        return "File{" +
                "name='" + name + '\'' +
                ", filetype='" + filetype + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", streamingUrl='" + streamingUrl + '\'' +
                ", externalId='" + externalId + '\'' +
                ", product=" + getProductExternalId() +
                ", downloaded=" + isDownloaded() +
                ", path='" + path + '\'' +
                ", position=" + position +
                ", downloadId=" + downloadId +
                ", path='" + getPath() + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }

    public MediaType getMediaType() {
        // Checks PDF, video, music and EPUB in that order; "m4a" gives MUSIC, and a null or
        // unlisted filetype gives OTHER.
        return (PDF_EXTENTIONS.contains(getFileExtension())) ? MediaType.PDF :
                (VIDEO_EXTENSIONS.contains(getFileExtension())) ? MediaType.VIDEO :
                        (MUSIC_EXTENSIONS.contains(getFileExtension())) ? MediaType.MUSIC :
                                (EPUB_EXTENTIONS.contains(getFileExtension())) ? MediaType.EPUB : MediaType.OTHER;
    }

    public String getOwnerIdentifier() {
        return ownerIdentifier;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getExternalId() {
        return externalId;
    }

    public boolean isDownloading() {
        return getDownloadId() != null;
    }

    public int getPosition() {
        return position;
    }

    public String getToken() {
        // Returns the second-to-last path segment, so segments [files, abc, stream] give "abc".
        // The streaming URL needs at least two segments.
        List<String> pathSegments = Uri.parse(getStreamingUrl()).getPathSegments();
        return pathSegments.get(pathSegments.size() - 2);
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getFileDirectoryFromRoot() {
        FileContainer container = getContainer();
        return container == null ? null : FileContainerUtils.getFilesDirFromRoot(container) + "/" + this.getExternalId() + "/";
    }

    @Nullable
    public String getRelativeFileDirectory() {
        FileContainer container = getContainer();
        // Same layout as getFileDirectoryFromRoot but without the external files root.
        return container == null ? null : FileContainerUtils.getFilesDir(container) + "/" + this.getExternalId() + "/";
    }

    public String getFileName() {
        return this.getName();
    }

    @Nullable
    private String getOldFilePath() {
        FileContainer container = getContainer();
        // Path of the older flat layout, which is read only by moveToNewFileName.
        return container == null ? null : FileContainerUtils.getFilesDirFromRoot(container) + "/" + this.getExternalId() + this.getFileExtension();
    }

    public String getFileExtension() {
        // filetype doubles as the extension, without a dot.
        return this.getFiletype();
    }

    public String getFiletype() {
        return filetype;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Nullable
    public java.io.File getIoFile() {
        String path = getPath();
        return path == null ? null : new java.io.File(path);
    }

    @Nullable
    public String getPath() {
        // Computed once and cached in the non-persisted field, so later changes to owner or name
        // are not reflected.
        if (path == null)
            path = getFileDirectoryFromRoot() + "/" + getFileName();
        return path;
    }

    public Uri getEPUBUri() {
        // Points at the directory that unZip extracts into, not at the archive.
        java.io.File directory = new java.io.File(getFileDirectoryFromRoot());
        return Uri.fromFile(directory);
    }

    public Uri getUri() {
        return Uri.fromFile(getIoFile());
    }

    public Map<String, String> getFlurryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("file_external_id", this.getExternalId());
        params.put("file_name", this.getName());
        final FileContainer container = this.getContainer();
        // The placeholder text is sent when the owner cannot be found.
        String containerName = "Product is null", containerPermalink = "Product is null";
        if (container != null) {
            containerName = container.getName();
            containerPermalink = container.getIdentifier();
        }
        params.put("product_name", containerName);
        params.put("unique_permalink", containerPermalink);
        return params;
    }

    public String getDisplayName() {
        // Strips only the last extension: "song.mp3" gives "song", "a.b.c" gives "a.b", and
        // ".hidden" or "readme" stay whole.
        int lastDot = getName().lastIndexOf(".");
        if (lastDot == -1 || lastDot == 0) return getName();
        return getName().substring(0, lastDot);
    }

    @Nullable
    public FileContainer getContainer() {
        // Queries the database on each call: a Product by row id or a GRUpdate by external id;
        // null when none is found.
        return ownerIsProduct ? Product.findById(Product.class, this.getProductOwnerIdentifier()) : GRUpdate.findByExternalId(ownerIdentifier);
    }

    /**
     * Returns null for update owners. A non-numeric identifier is taken as a product permalink,
     * swapped for that product's row id and saved, so later calls parse the number directly.
     */
    private Long getProductOwnerIdentifier() {
        Long productId = null;
        if (ownerIsProduct) {
            try {
                productId = Long.parseLong(ownerIdentifier);
            } catch (NumberFormatException e) {
                Product p = Product.findByUniquePermalink(ownerIdentifier);
                productId = p.getId();
                ownerIdentifier = productId.toString();
                safeSave();
            }
        }
        return productId;
    }

    public String getProductExternalId() {
        return productExternalId;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public boolean isStreamable() {
        // mp3 and mp4 files count as streamable even without a URL; other types need a non-empty
        // streaming URL.
        return (getFiletype() != null && (getFiletype().equals("mp3") || getFiletype().equals("mp4"))) || (getStreamingUrl() != null && getStreamingUrl().length() > 0);
    }

    public boolean isDownloaded() {
        java.io.File f = getIoFile();
        // A pending download id wins even if a readable file already exists at the path.
        return !this.isDownloading() && (f != null && f.exists() && f.canRead());
    }

    public Intent getOwnerLaunchIntent(Activity activity) {
        // Product owners are addressed by row id, and update owners by their identifier string.
        return ownerIsProduct ? ProductActivity.getUrlRedirectIntent(activity, getProductOwnerIdentifier()) : ProductActivity.getUpdateIntent(activity, getOwnerIdentifier());
    }

    public String getProductUniquePermalink() {
        return productUniquePermalink;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setOwnerIdentifier(String ownerIdentifier) {
        this.ownerIdentifier = ownerIdentifier;
    }

    public void setProductUniquePermalink(String permalink) {
        this.productUniquePermalink = permalink;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public void setStreamingUrl(String streamingUrl) {
        this.streamingUrl = streamingUrl;
    }

    /**
     * The container must be non-null; its identifier is stored as-is, and the type check sets how
     * it is read back.
     */
    public void setOwner(FileContainer container) {
        ownerIsProduct = container instanceof Product;
        setOwnerIdentifier(container.getIdentifier());
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public void setOwnerIsProduct(boolean b) {
        ownerIsProduct = b;
    }
}
