/*
 * Common read view of an item that owns updates, implemented by Product and Subscription.
 */
package com.daldanor.android.models;

import java.util.List;

public interface UpdateContainer {
  Long getId();
  String getExternalId();
  String getUniquePermalink();
  String getName();
  String getCreatorName();
  String getPreviewUrl();
  List<GRUpdate> getUpdates();
}
