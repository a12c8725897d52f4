/*
 * Holds a stored update posted under a product or a subscription, filled from JSON and acting as
 * the FileContainer for its attached files. copyFrom copies the JSON fields, then syncs the
 * attached files through FileContainerUtils.syncFiles, keyed by this update's external id. The
 * owner is found by ownerUniquePermalink, with ownerIsProduct choosing between Product and
 * Subscription. Preview, creator and title are read from that owner. delete removes the attached
 * files before the row.
 */
package com.daldanor.android.models;

import android.text.Html;

import com.daldanor.android.Utils;
import com.daldanor.android.network.json.ProductOrSubscriptionJson;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class GRUpdate extends SugarRecord<GRUpdate> implements FileContainer {
    /**
     * Also serves as getIdentifier, which the attached files store as their ownerIdentifier.
     */
    private String externalId;
    private String name;
    private String installmentType;
    private String message;
    private Date publishedAt;
    /**
     * Permalink of the owning product or subscription, used by getOwner to look it up.
     */
    private String ownerUniquePermalink;
    private String urlRedirectExternalId;
    /**
     * Left false for subscription owners; only the product copyFrom sets it true.
     */
    private boolean ownerIsProduct;
    private boolean availableOffline;

    public GRUpdate() {
    }

    /**
     * Returns every update for a permalink, in no set order.
     */
    public static List<GRUpdate> findByOwnerUniquePermalink(String id) {
        return find(GRUpdate.class, "owner_unique_permalink = ?", new String[]{id}, null, null, null);
    }

    @Nullable
    public static GRUpdate findByExternalId(String id) {
        return GRUpdate.findOne("external_id", id);
    }

    @Nullable
    private static GRUpdate findOne(String attribute, String value) {
        // attribute is joined into the query as a column name; the first match or null is
        // returned.
        List<GRUpdate> updates = find(GRUpdate.class, attribute + " = ?", value);
        return updates.size() == 0 ? null : updates.get(0);
    }

    /**
     * Leaves ownerIsProduct untouched, so a new update stays a subscription update.
     */
    public void copyFrom(ProductOrSubscriptionJson.UpdateJson updateJson, Subscription owner) {
        copyFrom(updateJson);
        setOwnerUniquePermalink(owner.getUniquePermalink());
    }

    public void copyFrom(ProductOrSubscriptionJson.UpdateJson updateJson, Product owner) {
        copyFrom(updateJson);
        setOwnerUniquePermalink(owner.getUniquePermalink());
        setOwnerIsProduct(true);
    }

    /**
     * externalId is set before syncFiles because that call finds existing files and sets new
     * owners through getIdentifier. A null filesData skips the file sync, and this method does not
     * save the update itself.
     */
    public void copyFrom(ProductOrSubscriptionJson.UpdateJson updateJson) {
        setName(updateJson.name);
        setInstallmentType(updateJson.installmentType);
        setExternalId(updateJson.externalId);
        setMessage(updateJson.message);
        setPublishedAt(updateJson.publishedAt);
        setUrlRedirectExternalId(updateJson.urlRedirectExternalId);
        FileContainerUtils.syncFiles(this, updateJson.filesData);
    }

    @Override
    public void delete() {
        for (File file : getFiles()) {
            file.deleteFile(true);
        }
        super.delete();
    }

    public String getOwnerUniquePermalink() {
        return ownerUniquePermalink;
    }

    public String getMessage() {
        // Converts the stored HTML message to plain text on each call.
        return Html.fromHtml(message).toString();
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public String getPreviewUrl() {
        // Preview, creator and title all come from the owner found by permalink.
        return getOwner().getPreviewUrl();
    }

    @Override
    public String getCreatorName() {
        return getOwner().getCreatorName();
    }

    @Override
    public boolean isAvailableOffline() {
        return availableOffline;
    }

    @Override
    public boolean hasUpdates() {
        // Always reports false for updates.
        return false;
    }

    @Override
    public void setAvailableOffline(boolean isChecked) {
        availableOffline = isChecked;
    }

    @Override
    public String getUniquePermalink() {
        // Always returns "", because the owner's permalink is kept separately in
        // ownerUniquePermalink.
        return "";
    }

    @Override
    public Date getDate() {
        return getPublishedAt();
    }

    @Override
    public String getTitle() {
        // Title is the owner's name, while getName returns the update's own name.
        return getOwner().getName();
    }

    public String getInstallmentType() {
        return installmentType;
    }

    @Override
    public String getName() {
        return name;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    @Override
    public List<File> getFiles() {
        // Finds files by this update's external id, in position order.
        return File.findByOwnerIdentifier(getIdentifier());
    }

    @Override
    public String getIdentifier() {
        return externalId;
    }

    public boolean isOwnerIsProduct() {
        return ownerIsProduct;
    }

    public Subscription getSubscription() {
        return Subscription.findByUniquePermalink(getOwnerUniquePermalink());
    }

    public Product getProduct() {
        return Product.findByUniquePermalink(getOwnerUniquePermalink());
    }

    public UpdateContainer getOwner() {
        // Returns the Product or the Subscription with the stored permalink, as ownerIsProduct
        // selects.
        return ownerIsProduct ? getProduct() : getSubscription();
    }

    public String getDateString() {
        // Month name uses the default locale; "dd" gives, for example, "03", which parses to 3
        // before Utils adds the suffix.
        String month = new SimpleDateFormat("MMMM").format(publishedAt);
        int day = Integer.parseInt(new SimpleDateFormat("dd").format(publishedAt));
        String year = new SimpleDateFormat("yyyy").format(publishedAt);
        return month + " " + Utils.getDayOfMonthWithSuffix(day) + " " + year;
    }

    public void setOwnerUniquePermalink(String ownerUniquePermalink) {
        this.ownerUniquePermalink = ownerUniquePermalink;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setInstallmentType(String installmentType) {
        this.installmentType = installmentType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setOwnerIsProduct(boolean ownerIsProduct) {
        this.ownerIsProduct = ownerIsProduct;
    }

    @Override
    public String getUrlRedirectExternalId() {
        return urlRedirectExternalId;
    }

    public void setUrlRedirectExternalId(String urlRedirectExternalId) {
        this.urlRedirectExternalId = urlRedirectExternalId;
    }
}
