/*
 * Supplies the concrete database that Room opens. Its version-3 open helper has a delegate that
 * builds the schema on a fresh file, checks the schema after any migration, and sets up the
 * invalidation tracker and the registered callbacks on open. clearAllTables empties the single
 * table, and createInvalidationTracker names that table as the only one observed. ringtoneDao
 * lazily builds one DAO and hands the same object to every caller.
 */
package com.calterix.ringtonemanagerlite.dbhelper;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.dao.RingtoneDao;
import app.data.dao.RingtoneDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class RingtoneManagerDB_Impl extends RingtoneManagerDB {

    /**
     * Volatile so that the unlocked read in ringtoneDao sees a DAO that was fully built inside the
     * synchronized block.
     */
    public volatile RingtoneDao ringtoneDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 3 is the schema version, so a file at version 1 or 2 is upgraded by the migrations added
        // in getDatabase. The first hash string must equal the value that createAllTables writes
        // into room_master_table.
        SupportSQLiteOpenHelper.Callback openHelperCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {

            @Override
            public void createAllTables(SupportSQLiteDatabase database) {
                // A fresh install gets the full version-3 table at once, including the three
                // columns that MIGRATION_2_3 adds. Its column list must therefore stay equal to
                // the one in validateMigration.
                database.execSQL("CREATE TABLE IF NOT EXISTS `table_three` (`rv_six` INTEGER NOT NULL, `rv_seven` TEXT, `rv_eight` INTEGER NOT NULL, `rv_nine` INTEGER NOT NULL, `rv_ten` INTEGER NOT NULL, `rv_eleven` INTEGER NOT NULL, `rv_twevle` INTEGER NOT NULL, `rv_thirteen` INTEGER NOT NULL, `rv_fourteen` INTEGER NOT NULL, `rv_fifteen` INTEGER NOT NULL, PRIMARY KEY(`rv_six`))");
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row under the fixed id, so writing it again
                // overwrites the row rather than adding a second one.
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5ae531738bd3670a37f866bc6f3d3dce')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Only table_three is dropped; room_master_table stays and is overwritten by
                // createAllTables.
                database.execSQL("DROP TABLE IF EXISTS `table_three`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                // Skipped when no callback list was set on the database.
                if (RingtoneManagerDB_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = RingtoneManagerDB_Impl.this.mCallbacks.size(); i < size; i++) {
                        RingtoneManagerDB_Impl.this.mCallbacks.get(i).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // The connection is stored and the tracker is set up on it before any user
                // callback's onOpen runs.
                RingtoneManagerDB_Impl.this.mDatabase = database;
                RingtoneManagerDB_Impl.this.internalInitInvalidationTracker(database);
                if (RingtoneManagerDB_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = RingtoneManagerDB_Impl.this.mCallbacks.size(); i < size; i++) {
                        RingtoneManagerDB_Impl.this.mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase database) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase database) {
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase database) {
                // Expected schema: ten columns, with rv_six the only primary-key column (position
                // 1) and rv_seven the only nullable one. If a migration left out, say, rv_fifteen,
                // TableInfo.read finds nine columns, equals fails, and opening throws with both
                // schemas in the message.
                final HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(10);
                columns.put("rv_six", new TableInfo.Column("rv_six", "INTEGER", true, 1));
                columns.put("rv_seven", new TableInfo.Column("rv_seven", "TEXT", false, 0));
                columns.put("rv_eight", new TableInfo.Column("rv_eight", "INTEGER", true, 0));
                columns.put("rv_nine", new TableInfo.Column("rv_nine", "INTEGER", true, 0));
                columns.put("rv_ten", new TableInfo.Column("rv_ten", "INTEGER", true, 0));
                columns.put("rv_eleven", new TableInfo.Column("rv_eleven", "INTEGER", true, 0));
                columns.put("rv_twevle", new TableInfo.Column("rv_twevle", "INTEGER", true, 0));
                columns.put("rv_thirteen", new TableInfo.Column("rv_thirteen", "INTEGER", true, 0));
                columns.put("rv_fourteen", new TableInfo.Column("rv_fourteen", "INTEGER", true, 0));
                columns.put("rv_fifteen", new TableInfo.Column("rv_fifteen", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                final HashSet<TableInfo.Index> indices = new HashSet<>(0);
                final TableInfo expectedFullInfo = new TableInfo("table_three", columns, foreignKeys, indices);
                final TableInfo info = TableInfo.read(database, "table_three");
                if (!expectedFullInfo.equals(info)) {
                    throw new IllegalStateException("Migration didn't properly handle table_three(com.calterix.ringtonemanagerlite.dbhelper.RingtoneTable).\n"
                            + " Expected:\n" + expectedFullInfo + "\n"
                            + " Found:\n" + info);
                }
            }
        }, "5ae531738bd3670a37f866bc6f3d3dce", "cbfe23d8e3a0d73534f2f6cbb67a9102");
        final SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration
                .builder(config.context).name(config.name).callback(openHelperCallback).build();
        final SupportSQLiteOpenHelper helper = config.sqliteOpenHelperFactory.create(configuration);
        return helper;
    }

    @Override
    public void clearAllTables() {
        // Getting the writable database opens the file first, running creation or migrations if
        // they are needed.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Rows are deleted but the table stays. The transaction makes the delete
            // all-or-nothing, and endTransaction in finally closes the transaction even when the
            // delete throws.
            _db.execSQL("DELETE FROM `table_three`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views, so both maps are empty and table_three is the one
        // table observers can watch.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "table_three");
    }

    @Override
    public RingtoneDao ringtoneDao() {
        // Fast path without locking once the DAO exists. The second null check inside the lock
        // stops two threads from each building a DAO.
        if (ringtoneDao != null) {
            return ringtoneDao;
        } else {
            synchronized (this) {
                if (ringtoneDao == null) {
                    ringtoneDao = new RingtoneDaoImpl(this);
                }
                return ringtoneDao;
            }
        }
    }
}
