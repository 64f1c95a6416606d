/*
 * Builds and hands out one shared Room database for the app, and holds the schema upgrades from
 * version 1 to 2 and from 2 to 3. getDatabase creates the instance on its first call and returns
 * it on every later call. When an older file is opened, Room runs the migrations in order, so a
 * version-1 file goes through MIGRATION_1_2 and then MIGRATION_2_3.
 */
package com.calterix.ringtonemanagerlite.dbhelper;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.data.dao.RingtoneDao;

public abstract class RingtoneManagerDB extends RoomDatabase {

    public static final String RV_DATABASE_NAME = "rv_ringtone_manager_lite_db.rv";
    /**
     * Shared single instance; once it is set, later getDatabase calls return it and ignore the
     * Context they pass.
     */
    public static RingtoneManagerDB instance;
    public abstract RingtoneDao ringtoneDao();

    public static RingtoneManagerDB getDatabase(Context context) {
        if (instance == null) {
            // Room finds the concrete RingtoneManagerDB_Impl subclass from this class and opens
            // the file named by RV_DATABASE_NAME.
            Builder<RingtoneManagerDB> builder = Room.databaseBuilder(context, RingtoneManagerDB.class, RV_DATABASE_NAME);
            builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3);
            builder.allowMainThreadQueries();
            instance = builder.build();
        }
        return instance;
    }

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // CAST turns a value stored as text in rv_twevle into an integer so it fits the
                // new NOT NULL INTEGER column. OR IGNORE skips any row whose rv_six already exists
                // in table_three, so two old rows with rv_six 7 leave just one.
                String INSERT_OLD_TABLE = "INSERT OR IGNORE INTO table_three(rv_six, rv_seven, rv_eight, rv_nine, rv_ten, rv_eleven, rv_twevle) " +
                        " SELECT rv_six, rv_seven, rv_eight, rv_nine, rv_ten, rv_eleven, CAST(rv_twevle AS INTEGER) FROM table_two";

                String CREATE_IF_NO_TABLE = "CREATE TABLE IF NOT EXISTS table_three (rv_six INTEGER NOT NULL, rv_seven TEXT, rv_eight INTEGER NOT NULL, " +
                        "rv_nine INTEGER NOT NULL, rv_ten INTEGER NOT NULL, rv_eleven INTEGER NOT NULL, rv_twevle INTEGER NOT NULL, " +
                        "PRIMARY KEY(rv_six))";

                database.execSQL(CREATE_IF_NO_TABLE);
                database.execSQL(INSERT_OLD_TABLE);
                // Dropped only after the copy, so table_two keeps its rows when the create or the
                // copy threw.
                database.execSQL("DROP TABLE IF EXISTS table_two");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public static final Migration MIGRATION_2_3 = new Migration(2, 3) {

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // SQLite needs a DEFAULT to add a NOT NULL column, so existing rows get 0, -1 and
                // 0 in the three new columns.
                String ADD_COLUMN_RV_THIRTEEN = "ALTER TABLE table_three ADD COLUMN rv_thirteen INTEGER NOT NULL DEFAULT 0";
                String ADD_COLUMN_RV_FOURTEEN = "ALTER TABLE table_three ADD COLUMN rv_fourteen INTEGER NOT NULL DEFAULT -1";
                String ADD_COLUMN_RV_FIFTEEN = "ALTER TABLE table_three ADD COLUMN rv_fifteen INTEGER NOT NULL DEFAULT 0";

                database.execSQL(ADD_COLUMN_RV_THIRTEEN);
                database.execSQL(ADD_COLUMN_RV_FOURTEEN);
                database.execSQL(ADD_COLUMN_RV_FIFTEEN);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
