/*
 * Persists a subscription as a Sugar ORM record, filled from the same JSON shape as Product.
 * Identity and billing fields come from its nested subscriptionData. Updates are linked by
 * permalink: syncUpdates upserts them by external id, and delete removes them before the row. A
 * missing subscription date reads as the current time and also serves as the purchase date.
 */
package com.daldanor.android.models;

import com.daldanor.android.network.json.ProductOrSubscriptionJson;
import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class Subscription extends SugarRecord<Subscription> implements LibraryItem, UpdateContainer {
  private String name;
  private String description;
  private String previewUrl;
  private String creatorName;
  private String uniquePermalink;
  private boolean availableOffline;
  private Date updatedAt;
  private Date createdAt;
  private Date subscribedAt;

  /**
   * Kept as the string the server sends; it is not parsed as a number here.
   */
  private String recurringAmount;
  private String externalId;

  /**
   * Returns the first row with this permalink, or null when none matches.
   */
  @Nullable public static Subscription findByUniquePermalink(String uniquePermalink) { return findOne("unique_Permalink", uniquePermalink); }
  @Nullable private static Subscription findOne(String attr, String value) {
    List<Subscription> results = find(Subscription.class, attr + " = ?", value);
    return results.size() == 0 ? null : results.get(0);
  }

  /**
   * subscriptionJson.subscriptionData must be non-null, because external id, recurring amount and
   * subscription date are read from it.
   */
  public void copyApiPropertiesFrom(ProductOrSubscriptionJson subscriptionJson) {
    setCreatorName(subscriptionJson.creatorName);
    setDescription(subscriptionJson.description);
    setName(subscriptionJson.name);
    setPreviewUrl(subscriptionJson.previewUrl);
    setUniquePermalink(subscriptionJson.uniquePermalink);

    setExternalId(subscriptionJson.subscriptionData.externalId);
    setRecurringAmount(subscriptionJson.subscriptionData.recurringAmount);
    setCreatedAt(subscriptionJson.createdAt);
    setUpdatedAt(subscriptionJson.updatedAt);
    setSubscribedAt(subscriptionJson.subscriptionData.subscribedAt);
  }


  /**
   * Removes every update found under this permalink, then the subscription row.
   */
  @Override public void delete() {
    for(GRUpdate u : getUpdates()) {
      u.delete();
    }
    super.delete();
  }
  @Override public String getName() { return name; }
  public String getDescription() { return description; }
  @Override public String getPreviewUrl() { return previewUrl; }
  @Override public boolean isPlaceholderProduct() { return false; }
  public void setPreviewUrl(String url) { previewUrl = url; }
  @Override public String getCreatorName() { return creatorName; }
  @Override public String getUniquePermalink() { return uniquePermalink; }
  @Override public boolean isAvailableOffline() { return availableOffline; }
  public Date getUpdatedAt() { return updatedAt; }
  public Date getCreatedAt() { return createdAt; }
  /**
   * When null, returns the current time without storing it, so each call can give a later value.
   */
  public Date getSubscribedAt() { return subscribedAt == null ? Calendar.getInstance().getTime() : subscribedAt; }
  public void setSubscribedAt(Date subscribedAt) { this.subscribedAt = subscribedAt; }
  public String getRecurringAmount() { return recurringAmount; }
  @Override public String getExternalId() { return externalId; }
  @Override public List<GRUpdate> getUpdates() { return GRUpdate.findByOwnerUniquePermalink(uniquePermalink); }
  /**
   * Lets subscriptions be sorted and shown by the same date as products.
   */
  @Override public Date getPurchasedAt() { return getSubscribedAt(); }

  public void setName(String name) { this.name = name; }
  public void setDescription(String description) { this.description = description; }
  public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
  public void setUniquePermalink(String uniquePermalink) { this.uniquePermalink = uniquePermalink; }
  @Override public void setAvailableOffline(boolean availableOffline) { this.availableOffline = availableOffline; }
  public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; }
  public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }
  public void setRecurringAmount(String recurringAmount) { this.recurringAmount = recurringAmount; }
  public void setExternalId(String externalId) { this.externalId = externalId; }



  /**
   * updatesData must be non-null, since the loop has no guard. Rows matched by external id are
   * overwritten, others are created, and each is saved owned by this subscription.
   */
  public void syncUpdates(ProductOrSubscriptionJson.UpdateJson[] updatesData) {
    for (ProductOrSubscriptionJson.UpdateJson updateJson : updatesData) {
      GRUpdate dbUpdate = GRUpdate.findByExternalId(updateJson.externalId);
      if(dbUpdate == null) {
        dbUpdate = new GRUpdate();
      }
      dbUpdate.copyFrom(updateJson, this);
      dbUpdate.save();
    }
  }
}
