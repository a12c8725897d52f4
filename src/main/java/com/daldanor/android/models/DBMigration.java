/*
 * Holds a migration name and its SQL text as two public fields.
 */
package com.daldanor.android.models;

public class DBMigration {
    public String name;
    public String sql;

    public DBMigration(String name, String sql) {
        this.name = name;
        this.sql = sql;
    }
}
