/*
 * Implements RingtoneDao on a Room database. The constructor builds one insert adapter and one
 * update adapter, each holding its SQL text and its bind steps. The write methods run those
 * adapters inside an explicit transaction. save() chains update() and then insert(), so a row is
 * written by whichever applies. findById() and getAll() run SELECT queries through DBUtil, look up
 * each column index by name, and copy every column into a new RingtoneEntity. Each read closes its
 * cursor and releases its pooled query in a finally block, even when mapping throws.
 */
package app.data.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps RingtoneEntity to table_three. Columns rv_six through rv_fifteen hold, in order, id,
 * ringtones, index, scheduleType, allowed, hour, frequency, volumeEnabled, volume and silent. Every
 * statement and cursor read below relies on that order.
 */
public final class RingtoneDaoImpl implements RingtoneDao {

    /**
     * Shared by both adapters and every method; all transactions and queries go through this one
     * database.
     */
    public final RoomDatabase database;

    /**
     * Room builds its statement from createQuery() and calls bind() once for each entity it
     * inserts.
     */
    public final EntityInsertionAdapter<RingtoneEntity> insertionAdapter;

    /**
     * Its handle() returns the number of rows changed, and save() relies on that count to decide
     * whether to insert.
     */
    public final EntityDeletionOrUpdateAdapter<RingtoneEntity> updateAdapter;

    /**
     * Only wires up the adapters; no SQL runs until a DAO method is called.
     */
    public RingtoneDaoImpl(RoomDatabase __db) {
        this.database = __db;
        // With OR ABORT, a constraint violation fails this statement and undoes its changes
        // instead of replacing the existing row.
        this.insertionAdapter = new EntityInsertionAdapter<RingtoneEntity>(__db) {
            @Override
            public String createQuery() {
                // Ten columns and ten placeholders. Adding a column means extending both lists and
                // the bind indexes in bind() together.
                return "INSERT OR ABORT INTO `" + "table_three`(`"
                        + "rv_six" + "`,`"
                        + "rv_seven" + "`,`"
                        + "rv_eight" + "`,`"
                        + "rv_nine" + "`,`"
                        + "rv_ten" + "`,`"
                        + "rv_eleven" + "`,`"
                        + "rv_twevle" + "`,`"
                        + "rv_thirteen" + "`,`"
                        + "rv_fourteen" + "`,`"
                        + "rv_fifteen" + "`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RingtoneEntity value) {
                // Bind indexes are 1-based and follow the column list in createQuery(): index 1 is rv_six
                // and index 10 is rv_fifteen.
                stmt.bindLong(1, value.getId());
                // ringtones is the only reference field, so it alone has a null branch. The nine ints
                // are always bound directly.
                if (value.getRingtones() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getRingtones());
                }
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getScheduleType());
                stmt.bindLong(5, value.getAllowed());
                stmt.bindLong(6, value.getHour());
                stmt.bindLong(7, value.getFrequency());
                stmt.bindLong(8, value.getVolumeEnabled());
                stmt.bindLong(9, value.getVolume());
                stmt.bindLong(10, value.getSilent());
            }
        };
        // Uses the same ten columns as the insert, plus an eleventh placeholder in the WHERE
        // clause that picks the row by id.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<RingtoneEntity>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, including rv_six. The WHERE clause also matches on
                // rv_six, and bind() passes the same id to both, so the id itself never changes.
                return "UPDATE OR ABORT `" + "table_three` SET `" + "rv_six" + "` = ?,`"
                        + "rv_seven" + "` = ?,`"
                        + "rv_eight" + "` = ?,`"
                        + "rv_nine" + "` = ?,`"
                        + "rv_ten" + "` = ?,`"
                        + "rv_eleven" + "` = ?,`"
                        + "rv_twevle" + "` = ?,`"
                        + "rv_thirteen" + "` = ?,`"
                        + "rv_fourteen" + "` = ?,`"
                        + "rv_fifteen" + "` = ? WHERE `" + "rv_six" + "` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RingtoneEntity value) {
                // Indexes 1 to 10 follow the SET list in the same order as the insert's bind().
                stmt.bindLong(1, value.getId());
                // A null ringtones string is written as SQL NULL, as in the insert.
                if (value.getRingtones() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getRingtones());
                }
                stmt.bindLong(3, value.getIndex());
                stmt.bindLong(4, value.getScheduleType());
                stmt.bindLong(5, value.getAllowed());
                stmt.bindLong(6, value.getHour());
                stmt.bindLong(7, value.getFrequency());
                stmt.bindLong(8, value.getVolumeEnabled());
                stmt.bindLong(9, value.getVolume());
                stmt.bindLong(10, value.getSilent());
                // Index 11 fills the WHERE placeholder with the same getId() used at index 1. An
                // entity whose id has no row therefore updates nothing, and handle() returns 0.
                stmt.bindLong(11, value.getId());
            }
        };
    }

    @Override
    public long insert(final RingtoneEntity ringtoneEntity) {
        // Room rejects this blocking call when it comes from inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the SQLite row id of the new row. On an abort, the exception skips
            // setTransactionSuccessful(), so endTransaction() rolls the insert back.
            final long _result = this.insertionAdapter.insertAndReturnId(ringtoneEntity);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            // Must run on every path, including exceptions, or the database would be left inside
            // an open transaction.
            this.database.endTransaction();
        }
    }

    @Override
    public int update(RingtoneEntity ringtoneEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Counts the rows whose rv_six equals the entity id, 0 when none matched.
            final int _total = this.updateAdapter.handle(ringtoneEntity);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int save(RingtoneEntity ringtoneEntity) {
        // Example: with no row for id 5, update() returns 0, so the entity is inserted and 1 is
        // returned. If a row for id 5 exists, update() returns 1 and no insert runs. The two calls
        // use separate transactions.
        final int _total = update(ringtoneEntity);
        if (_total > 0) {
            return _total;
        }
        // The insert throws when it fails, so reaching the return means one row was written.
        insert(ringtoneEntity);
        return 1;
    }

    @Override
    public RingtoneEntity findById(String id) {
        // acquire() takes the placeholder count, here 1. The pooled statement goes back to the
        // pool through release() in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_three WHERE rv_six = ?", 1);
        // A null id binds SQL NULL. Because NULL = NULL is not true in SQL, that query matches no
        // row and the method returns null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // Indexes are resolved by column name once, before any row is read.
            // getColumnIndexOrThrow throws if the result lacks any of these columns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_six");
            final int _cursorIndexOfRingtones = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_seven");
            final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eight");
            final int _cursorIndexOfScheduleType = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_nine");
            final int _cursorIndexOfAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_ten");
            final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eleven");
            final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_twevle");
            final int _cursorIndexOfVolumeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_thirteen");
            final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fourteen");
            final int _cursorIndexOfSilent = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fifteen");
            final RingtoneEntity _result;
            // Only the first matching row is mapped; any further rows are ignored.
            if (_cursor.moveToFirst()) {
                _result = new RingtoneEntity();
                _result.setId(_cursor.getInt(_cursorIndexOfId));
                // getString returns null for a NULL rv_seven, restoring the null that bind()
                // wrote.
                _result.setRingtones(_cursor.getString(_cursorIndexOfRingtones));
                _result.setIndex(_cursor.getInt(_cursorIndexOfIndex));
                _result.setScheduleType(_cursor.getInt(_cursorIndexOfScheduleType));
                _result.setAllowed(_cursor.getInt(_cursorIndexOfAllowed));
                _result.setHour(_cursor.getInt(_cursorIndexOfHour));
                _result.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _result.setVolumeEnabled(_cursor.getInt(_cursorIndexOfVolumeEnabled));
                _result.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _result.setSilent(_cursor.getInt(_cursorIndexOfSilent));
            } else {
                // No matching row yields null, not an entity with default values.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the statement is released, and both steps run even when
            // a getter throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<RingtoneEntity> getAll() {
        // The query has no placeholders, so the argument count is 0 and nothing is bound.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_three", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_six");
            final int _cursorIndexOfRingtones = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_seven");
            final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eight");
            final int _cursorIndexOfScheduleType = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_nine");
            final int _cursorIndexOfAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_ten");
            final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eleven");
            final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_twevle");
            final int _cursorIndexOfVolumeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_thirteen");
            final int _cursorIndexOfVolume = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fourteen");
            final int _cursorIndexOfSilent = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fifteen");
            // getCount() sizes the list up front. An empty table gives an empty list, never null.
            final List<RingtoneEntity> _result = new ArrayList<RingtoneEntity>(_cursor.getCount());
            // Rows arrive in whatever order SQLite returns them, since the query has no ORDER BY.
            while (_cursor.moveToNext()) {
                final RingtoneEntity _item;
                _item = new RingtoneEntity();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setRingtones(_cursor.getString(_cursorIndexOfRingtones));
                _item.setIndex(_cursor.getInt(_cursorIndexOfIndex));
                _item.setScheduleType(_cursor.getInt(_cursorIndexOfScheduleType));
                _item.setAllowed(_cursor.getInt(_cursorIndexOfAllowed));
                _item.setHour(_cursor.getInt(_cursorIndexOfHour));
                _item.setFrequency(_cursor.getInt(_cursorIndexOfFrequency));
                _item.setVolumeEnabled(_cursor.getInt(_cursorIndexOfVolumeEnabled));
                _item.setVolume(_cursor.getInt(_cursorIndexOfVolume));
                _item.setSilent(_cursor.getInt(_cursorIndexOfSilent));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
