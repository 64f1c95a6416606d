/*
 * Checks how RingtoneManagerDB upgrades database files left at versions 1 and 2 to version 3. Each
 * test writes an old file with plain SQLite and sets its user version. It then opens the Room
 * database, whose migrations copy or extend the rows. Room validates the resulting schema, so a
 * file with an unexpected column type is refused. The singleton is closed before and after each
 * test so every test opens its own file fresh.
 */
package com.calterix.ringtonemanagerlite.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.data.dao.RingtoneEntity;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class RingtoneManagerDBTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void closeDatabase() {
        // Closing on both sides keeps a database opened by one test from reaching the next through
        // the singleton.
        Device.closeDatabase();
    }

    /** An old file as an earlier version left it: no room_master_table. */
    private void oldFile(int version, String create, String table, Object[]... rows) {
        File file = context.getDatabasePath(RingtoneManagerDB.RV_DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(create);
        for (Object[] row : rows)
            db.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?,?)", row);
        // Room reads this user version to choose which migrations to run.
        db.setVersion(version);
        db.close();
    }

    private static final String VERSION_ONE = "CREATE TABLE table_two (rv_six INTEGER, rv_seven TEXT, rv_eight INTEGER, "
            + "rv_nine INTEGER, rv_ten INTEGER, rv_eleven INTEGER, rv_twevle TEXT)";

    private static String versionTwoTable(String twelfthType) {
        return "CREATE TABLE table_three (rv_six INTEGER NOT NULL, rv_seven TEXT, rv_eight INTEGER NOT NULL, "
                + "rv_nine INTEGER NOT NULL, rv_ten INTEGER NOT NULL, rv_eleven INTEGER NOT NULL, rv_twevle "
                + twelfthType + " NOT NULL, PRIMARY KEY(rv_six))";
    }

    private List<RingtoneEntity> openedRows() {
        RingtoneManagerDB db = RingtoneManagerDB.getDatabase(context);
        List<RingtoneEntity> rows = db.ringtoneDao().getAll();
        // Reading the rows forces the open and the migration; version 3 afterwards shows the
        // current schema was reached.
        assertEquals(3, db.getOpenHelper().getWritableDatabase().getVersion());
        return rows;
    }

    @Test
    public void versionOneRowsAreCopiedOnce() {
        // Two rows share id 5 and one has -1. Each id survives only once, so 2 rows remain.
        oldFile(1, VERSION_ONE, "table_two",
                new Object[]{5, "[1]", 1, 2, 3, 4, "7"},
                new Object[]{5, "[2]", 0, 0, 0, 0, "8"},
                new Object[]{-1, "[3]", 0, 0, 0, 12, "0"});
        List<RingtoneEntity> rows = openedRows();
        assertEquals(2, rows.size());
        RingtoneEntity first = RingtoneManagerDB.instance.ringtoneDao().findById("5");
        // The first id-5 row wins over the later one.
        assertEquals("[1]", first.getRingtones());
        // The hour comes from rv_eleven, 4 here.
        assertEquals(4, first.getHour());
        // The text "7" in rv_twevle becomes frequency 7.
        assertEquals(7, first.getFrequency());
        // Volume has no version 1 column and takes -1.
        assertEquals(-1, first.getVolume());
    }

    @Test
    public void versionOneRowsAreKeptWhenTheirCopyFails() {
        // an id that is no number cannot go into table_three's integer key
        oldFile(1, VERSION_ONE, "table_two", new Object[]{"5a", "[1]", 1, 2, 3, 4, "7"});
        openedRows();
        // table_two still holds its row after the failed copy, while the open itself still reached
        // version 3.
        Cursor kept = RingtoneManagerDB.instance.query("SELECT rv_seven FROM table_two", null);
        assertTrue(kept.moveToFirst());
        assertEquals("[1]", kept.getString(0));
        kept.close();
    }

    @Test
    public void versionTwoRowsGetTheNewColumnsDefaults() {
        // A well-formed version 2 row with frequency 5.
        oldFile(2, versionTwoTable("INTEGER"), "table_three", new Object[]{3, "[1]", 1, 2, 3, 4, 5});
        RingtoneEntity row = openedRows().get(0);
        assertEquals(5, row.getFrequency());
        // The columns added after version 2 take defaults: volume enabled 0, volume -1, silent 0.
        assertEquals(0, row.getVolumeEnabled());
        assertEquals(-1, row.getVolume());
        assertEquals(0, row.getSilent());
    }

    @Test
    public void fileWithAnotherSchemaIsRefused() {
        // rv_twevle as TEXT differs from the schema Room expects.
        oldFile(2, versionTwoTable("TEXT"), "table_three");
        IllegalStateException refused = assertThrows(IllegalStateException.class, this::openedRows);
        // Room's message names the table whose schema does not match.
        assertTrue(refused.getMessage().startsWith("Migration didn't properly handle table_three"));
    }
}
