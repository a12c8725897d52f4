package com.daldanor.android;

/**
 * Intent extra names shared by sender and receiver. Each value must stay distinct.
 */
public class IntentExtraKey {
  public static final String UNIQUE_PERMALINK = "unique_permalink";
  public static final String IS_SUBSCRIPTION = "is_subscription";
  public static final String IS_UPDATE = "is_update";
  public static final String IS_URL_REDIRECT = "is_url_redirect";
  public static final String PURCHASE_CODE = "purchase_code";
  public static final String EXTERNAL_ID = "external_id";
  public static final String SHOW_UPDATE_DIALOG = "show_update_dialog";
  public static final String ID = "id";
}
