package com.daldanor.android;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.daldanor.android.models.DBMigration;
import com.orm.SugarApp;

public class DaldanorApplication extends SugarApp {
  /**
   * Set in onCreate, so getInstance returns null before the application has been created.
   */
  private static DaldanorApplication instance;
  private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
  /**
   * Applied in array order. Each name is the preference key that marks it done, so names must stay
   * unique and unchanged, and new entries go at the end.
   */
  private static final DBMigration[] migrations = new DBMigration[] {
          new DBMigration("add_owner_is_product_to_update",
                  "alter table GR_UPDATE add column OWNER_IS_PRODUCT INTEGER NULL;"),
          new DBMigration("add_url_redirect_external_id_to_update",
                  "alter table GR_UPDATE add column URL_REDIRECT_EXTERNAL_ID TEXT NULL;"),
          new DBMigration("add_epub_section_id_to_consumption_event",
                  "alter table CONSUMPTION_EVENT add column EPUB_SECTION_ID TEXT NULL;")
  };

  public static DaldanorApplication getInstance(){
    return instance;
  }
  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;

    FlurryAgent.init(this, FLURRY_KEY);

    applyMigrations();
  }

  public void setUserToken(String token) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("token", token);
    editor.apply();
  }

  public String getUserToken() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getInstance());
    // Returns an empty string when no token has been stored.
    return preferences.getString("token", "");
  }

  private void applyMigrations() {
    SQLiteDatabase db = getDatabase().getDB();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    for (int i = 0; i < migrations.length; i++) {
      DBMigration migration = migrations[i];
      if (!preferences.getBoolean(migration.name, false)) {
        try {
          db.execSQL(migration.sql);
        } catch (SQLiteException e) {
          Utils.log("Error while applying migration " + migration.name, e);
        }
        // A migration is marked done even when its SQL fails, such as a column that already
        // exists, so it is never retried.
        preferences.edit().putBoolean(migration.name, true).apply();
      }
    }
  }

}
