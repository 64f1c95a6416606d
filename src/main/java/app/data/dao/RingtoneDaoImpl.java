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
 * Maps RingtoneEntity to table_three. Columns rv_six through rv_fifteen hold, in order, id, name,
 * type, position, duration, volume, mode, color, sortOrder and flags. Every statement and cursor
 * read below relies on that order.
 */
public final class RingtoneDaoImpl implements RingtoneDao {

    public final RoomDatabase database;

    public final EntityInsertionAdapter<RingtoneEntity> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<RingtoneEntity> updateAdapter;

    public RingtoneDaoImpl(RoomDatabase __db) {
        this.database = __db;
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
                // name is the only reference field, so it alone has a null branch. The nine ints
                // are always bound directly.
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getType());
                stmt.bindLong(4, value.getPosition());
                stmt.bindLong(5, value.getDuration());
                stmt.bindLong(6, value.getVolume());
                stmt.bindLong(7, value.getMode());
                stmt.bindLong(8, value.getColor());
                stmt.bindLong(9, value.getSortOrder());
                stmt.bindLong(10, value.getFlags());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<RingtoneEntity>(__db) {
            @Override
            public String createQuery() {
                // rv_six is both set and matched with the same id, so an update never moves a row
                // to another id.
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
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                stmt.bindLong(3, value.getType());
                stmt.bindLong(4, value.getPosition());
                stmt.bindLong(5, value.getDuration());
                stmt.bindLong(6, value.getVolume());
                stmt.bindLong(7, value.getMode());
                stmt.bindLong(8, value.getColor());
                stmt.bindLong(9, value.getSortOrder());
                stmt.bindLong(10, value.getFlags());
                // Index 11 is the WHERE placeholder and repeats the id bound at index 1.
                stmt.bindLong(11, value.getId());
            }
        };
    }

    @Override
    public long insert(final RingtoneEntity ringtoneEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            final long _result = this.insertionAdapter.insertAndReturnId(ringtoneEntity);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int update(RingtoneEntity ringtoneEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            final int _total = this.updateAdapter.handle(ringtoneEntity);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int save(RingtoneEntity ringtoneEntity) {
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
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_three WHERE rv_six = ?", 1);
        // A null id takes the one-argument branch instead of binding a string.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_six");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_seven");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eight");
            final int _cursorIndexOfStartOffsetMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_nine");
            final int _cursorIndexOfEndOffsetMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_ten");
            final int _cursorIndexOfFadeInDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eleven");
            final int _cursorIndexOfMp3Gain = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_twevle");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_thirteen");
            final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fourteen");
            final int _cursorIndexOfIsRecordingFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fifteen");
            final RingtoneEntity _result;
            // Only the first matching row is read. No match gives null rather than an empty
            // entity.
            if (_cursor.moveToFirst()) {
                _result = new RingtoneEntity();
                // Each index is used with the setter on its own line. The column name passed above
                // identifies the column, not the local variable name.
                _result.setId(_cursor.getInt(_cursorIndexOfTypeCode));
                _result.setName(_cursor.getString(_cursorIndexOfName));
                _result.setType(_cursor.getInt(_cursorIndexOfDuration));
                _result.setPosition(_cursor.getInt(_cursorIndexOfStartOffsetMillis));
                _result.setDuration(_cursor.getInt(_cursorIndexOfEndOffsetMillis));
                _result.setVolume(_cursor.getInt(_cursorIndexOfFadeInDurationMillis));
                _result.setMode(_cursor.getInt(_cursorIndexOfMp3Gain));
                _result.setColor(_cursor.getInt(_cursorIndexOfFilePath));
                _result.setSortOrder(_cursor.getInt(_cursorIndexOfIsRecording));
                _result.setFlags(_cursor.getInt(_cursorIndexOfIsRecordingFinished));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed even when a read throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<RingtoneEntity> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_three", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            final int _cursorIndexOfTypeCode = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_six");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_seven");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eight");
            final int _cursorIndexOfStartOffsetMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_nine");
            final int _cursorIndexOfEndOffsetMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_ten");
            final int _cursorIndexOfFadeInDurationMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_eleven");
            final int _cursorIndexOfMp3Gain = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_twevle");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_thirteen");
            final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fourteen");
            final int _cursorIndexOfIsRecordingFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "rv_fifteen");
            // Presized to the row count. An empty table yields an empty list, never null.
            final List<RingtoneEntity> _result = new ArrayList<RingtoneEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final RingtoneEntity _item;
                _item = new RingtoneEntity();
                _item.setId(_cursor.getInt(_cursorIndexOfTypeCode));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setType(_cursor.getInt(_cursorIndexOfDuration));
                _item.setPosition(_cursor.getInt(_cursorIndexOfStartOffsetMillis));
                _item.setDuration(_cursor.getInt(_cursorIndexOfEndOffsetMillis));
                _item.setVolume(_cursor.getInt(_cursorIndexOfFadeInDurationMillis));
                _item.setMode(_cursor.getInt(_cursorIndexOfMp3Gain));
                _item.setColor(_cursor.getInt(_cursorIndexOfFilePath));
                _item.setSortOrder(_cursor.getInt(_cursorIndexOfIsRecording));
                _item.setFlags(_cursor.getInt(_cursorIndexOfIsRecordingFinished));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
