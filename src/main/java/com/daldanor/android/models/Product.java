/*
 * Persists a purchased product as a Sugar ORM record and merges fresh server data into it. Rows
 * are found by external id, permalink, origin flag, or purchase date order. sync copies the server
 * fields onto this row, saves it, then reconciles its files. syncUpdates upserts its updates by
 * external id. Files are found under two owner keys: the database id and the permalink. A missing
 * purchase date is filled with the current time, either when saving or when read.
 */
package com.daldanor.android.models;

import com.google.gson.annotations.Expose;
import com.daldanor.android.network.json.ProductOrSubscriptionJson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class Product extends SugarRecord<Product> implements LibraryItem, FileContainer, UpdateContainer {

  @Expose private String name;
  @Expose private String description;
  @Expose private String previewUrl;
  @Expose private String creatorName;
  @Expose private String urlRedirectExternalId;
  @Expose private String uniquePermalink;
  @Expose @Ignore private File[] fileData;
  private boolean availableOffline;
  @Expose private Date updatedAt;
  @Expose private Date createdAt;
  @Expose private Date purchasedAt;
  /**
   * Set only by the JSON overload of copyApiPropertiesFrom and stored with the row.
   */
  private boolean hasUpdates;

  /**
   * Queried as "1" by findUsersProducts and findAccountProducts, so only rows saved with the flag
   * true match.
   */
  private boolean fromUser;
  private boolean fromAccount;

  @Nullable public static Product findByExternalId(String externalId) {
    return findOne("url_Redirect_External_Id", externalId);
  }

  @Nullable public static Product findByUniquePermalink(String uniquePermalink) {
    return findOne("unique_Permalink", uniquePermalink);
  }

  /**
   * Returns the first match, or null when none matches. If several rows match, the rest are
   * ignored.
   */
  @Nullable private static Product findOne(String attr, String value) {
    List<Product> results = find(Product.class, attr + " = ?", value);
    return results.size() == 0 ? null : results.get(0);
  }

  public static List<Product> findUsersProducts() {
    return find(Product.class, "from_User = ?", "1");
  }

  public static List<Product> findAccountProducts() {
    return find(Product.class, "from_Account = ?", "1");
  }

  /**
   * Copies the rows into a new list because a List of Product cannot be returned as a List of
   * LibraryItem. The newest purchase comes first.
   */
  public static List<LibraryItem> findInOrder() {
    ArrayList<LibraryItem> convertedList = new ArrayList<>();
    for(LibraryItem product : findWithQuery(Product.class, "SELECT * FROM PRODUCT ORDER BY PURCHASED_AT DESC")) {
      convertedList.add(product);
    }
    return convertedList;
  }

  /**
   * safeSave runs before syncFiles so the row has its database id, which getIdentifier uses as a
   * file owner key. Files come from newVersion, not from this object's fileData.
   */
  public void sync(Product newVersion) {
    copyApiPropertiesFrom(newVersion);
    safeSave();
    FileContainerUtils.syncFiles(this, newVersion.getFileData());
  }

  /**
   * A null array is a no-op. Each update is matched by external id: an existing row is
   * overwritten, otherwise a new one is created, and both are saved owned by this product.
   */
  public void syncUpdates(ProductOrSubscriptionJson.UpdateJson[] updatesData) {
    if(updatesData != null) {
      for (ProductOrSubscriptionJson.UpdateJson updateJson : updatesData) {
        GRUpdate dbUpdate = GRUpdate.findByExternalId(updateJson.externalId);
        if (dbUpdate == null) {
          dbUpdate = new GRUpdate();
        }
        dbUpdate.copyFrom(updateJson, this);
        dbUpdate.save();
      }
    }
  }

  /**
   * Copies server fields only; availableOffline, fromUser, fromAccount, hasUpdates and fileData
   * keep this object's values.
   */
  public void copyApiPropertiesFrom(Product product) {
    setCreatorName(product.getCreatorName());
    setDescription(product.getDescription());
    setName(product.getName());
    setPreviewUrl(product.getPreviewUrl());
    setUniquePermalink(product.getUniquePermalink());
    setUrlRedirectExternalId(product.getUrlRedirectExternalId());

    setCreatedAt(product.getCreatedAt());
    setUpdatedAt(product.getUpdatedAt());
    setPurchasedAt(product.getPurchasedAt());
  }

  public void copyApiPropertiesFrom(ProductOrSubscriptionJson product) {
    setCreatorName(product.creatorName);
    setDescription(product.description);
    setName(product.name);
    setPreviewUrl(product.previewUrl);
    setUniquePermalink(product.uniquePermalink);
    setUrlRedirectExternalId(product.urlRedirectExternalId);
    setCreatedAt(product.createdAt);
    setUpdatedAt(product.updatedAt);
    setPurchasedAt(product.purchasedAt);
    // True only for a non-null, non-empty array: null or length 0 gives false, length 2 gives
    // true.
    setHasUpdates(product.productUpdatesData != null && product.productUpdatesData.length > 0);
  }

  /**
   * Deletes every file under both owner keys before removing the row itself.
   */
  @Override public void delete() {
    for(File file : getFiles()) {
      file.deleteFile(true);
    }
    super.delete();
  }

  /**
   * Stores the current time as purchase date when none came from the server, so the row has a
   * value for findInOrder's ORDER BY.
   */
  public void safeSave() {
    if(purchasedAt == null) {
      setPurchasedAt(Calendar.getInstance().getTime());
    }
    save();
  }

  @Override public String toString() {
    return "Product{" +
        "name='" + name + '\'' +
        ", description='" + description + '\'' +
        ", previewUrl='" + previewUrl + '\'' +
        ", creatorName='" + creatorName + '\'' +
        ", urlRedirectExternalId='" + urlRedirectExternalId + '\'' +
        ", uniquePermalink='" + uniquePermalink + '\'' +
        ", availableOffline=" + availableOffline +
        ", updatedAt=" + updatedAt +
        ", createdAt=" + createdAt +
        ", purchasedAt=" + purchasedAt +
        ", fromUser=" + fromUser +
        '}';
  }

  @Override public Date getPurchasedAt() {
    // Reads a missing date as the current time without storing it, so each call can return a later
    // instant.
    return purchasedAt == null ? Calendar.getInstance().getTime() : purchasedAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  @Override public String getName() { return name; }
  @Override public String getExternalId() { return getUrlRedirectExternalId(); }
  public String getDescription() { return description; }
  @Override public String getPreviewUrl() { return previewUrl; }
  /**
   * Throws NullPointerException when uniquePermalink is null, since the placeholder check calls
   * equals on it. For that one placeholder permalink a fixed name replaces the stored creatorName.
   */
  @Override public String getCreatorName() { return isGirlTalkPlaceholderProduct() ? "Girl Talk" : creatorName; }
  @Override public String getUrlRedirectExternalId() { return urlRedirectExternalId; }
  /**
   * Returns files keyed by the id string first, then those keyed by the permalink.
   */
  @Override public List<File> getFiles() {
    List<File> files = File.findByOwnerIdentifier(getIdentifier());
    files.addAll(File.findByOwnerIdentifier(uniquePermalink));
    return files;
  }
  @Override public String getIdentifier() { return String.valueOf(id); }
  public File[] getFileData() { return fileData; }
  @Override public boolean isAvailableOffline() { return availableOffline; }
  @Override public String getUniquePermalink() { return uniquePermalink; }
  @Override public Date getDate() { return getUpdatedAt(); }
  @Override public String getTitle() { return getName(); }
  public boolean isFromUser() { return fromUser; }

  public boolean isGirlTalkPlaceholderProduct() { return getUniquePermalink().equals("CxyL"); }
  public boolean isAliceInWonderLandPlaceholderProduct() { return getUniquePermalink().equals("Llyh"); }
  public boolean isSunHotelPlaceholderProduct() { return getUniquePermalink().equals("hDyr"); }
  /**
   * True when the permalink equals any of the three fixed values above; a null permalink throws as
   * in getCreatorName.
   */
  @Override public boolean isPlaceholderProduct() { return isGirlTalkPlaceholderProduct() ||
      isAliceInWonderLandPlaceholderProduct() ||
      isSunHotelPlaceholderProduct(); }


  /**
   * Updates are keyed by permalink, not by database id.
   */
  @Override public List<GRUpdate> getUpdates() { return GRUpdate.findByOwnerUniquePermalink(uniquePermalink); }
  @Override public boolean hasUpdates() { return hasUpdates; }

  /**
   * Each file gets this product as owner and its array index as position, then is saved. The third
   * element gets position 2. A null array does nothing.
   */
  public void setFiles(File[] files){
    if(files != null) {
      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        f.setOwner(this);
        f.setPosition(i);
        f.save();
      }
    }
  }
  public void setName(String name) { this.name = name; }
  public void setDescription(String description) { this.description = description; }
  public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }
  public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
  public void setUrlRedirectExternalId(String urlRedirectExternalId) { this.urlRedirectExternalId = urlRedirectExternalId; }
  public void setFileData(File[] fileData) { this.fileData = fileData; }
  public void setUniquePermalink(String uniquePermalink) { this.uniquePermalink = uniquePermalink; }
  @Override public void setAvailableOffline(boolean availableOffline) { this.availableOffline = availableOffline; }
  public void setFromUser(boolean fromUser) { this.fromUser = fromUser; }
  public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
  public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
  public void setPurchasedAt(Date purchasedAt) { this.purchasedAt = purchasedAt; }
  public void setHasUpdates(boolean hasUpdates) { this.hasUpdates = hasUpdates; }

  public boolean isFromAccount() {
    return fromAccount;
  }

  public void setFromAccount(boolean fromAccount) {
    this.fromAccount = fromAccount;
  }
}
