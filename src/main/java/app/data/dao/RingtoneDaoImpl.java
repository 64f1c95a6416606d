package app.data.dao;

import a.t.j;
import a.t.m;
import a.v.a.f;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps RingtoneEntity to table_three. Columns rv_six through rv_fifteen hold, in order, id, name,
 * type, position, duration, volume, mode, color, sortOrder and flags. Every statement and cursor
 * read below relies on that order.
 */
public final class RingtoneDaoImpl implements RingtoneDao {

    public final j database;

    public final a.t.c_2<RingtoneEntity> insertionAdapter;

    public final a.t.b_2<RingtoneEntity> updateAdapter;

    public RingtoneDaoImpl(j __db) {
        this.database = __db;
        this.insertionAdapter = new a.t.c_2<RingtoneEntity>(__db) {
            @Override
            public String d() {
                // Ten columns and ten placeholders. Adding a column means extending both lists and
                // the bind indexes in a() together.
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
            public void a(f stmt, RingtoneEntity value) {
                // Bind indexes are 1-based and follow the column list in d(): index 1 is rv_six
                // and index 10 is rv_fifteen.
                stmt.a(1, value.getId());
                // name is the only reference field, so it alone has a null branch. The nine ints
                // are always bound directly.
                if (value.getName() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getName());
                }
                stmt.a(3, value.getType());
                stmt.a(4, value.getPosition());
                stmt.a(5, value.getDuration());
                stmt.a(6, value.getVolume());
                stmt.a(7, value.getMode());
                stmt.a(8, value.getColor());
                stmt.a(9, value.getSortOrder());
                stmt.a(10, value.getFlags());
            }
        };
        this.updateAdapter = new a.t.b_2<RingtoneEntity>(__db) {
            @Override
            public String d() {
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
            public void a(f stmt, RingtoneEntity value) {
                stmt.a(1, value.getId());
                if (value.getName() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getName());
                }
                stmt.a(3, value.getType());
                stmt.a(4, value.getPosition());
                stmt.a(5, value.getDuration());
                stmt.a(6, value.getVolume());
                stmt.a(7, value.getMode());
                stmt.a(8, value.getColor());
                stmt.a(9, value.getSortOrder());
                stmt.a(10, value.getFlags());
                // Index 11 is the WHERE placeholder and repeats the id bound at index 1.
                stmt.a(11, value.getId());
            }
        };
    }

    @Override
    public long insert(final RingtoneEntity ringtoneEntity) {
        this.database.b();
        this.database.c();
        try {
            final long _result = this.insertionAdapter.a(ringtoneEntity);
            this.database.k();
            return _result;
        } finally {
            this.database.e();
        }
    }

    @Override
    public int update(RingtoneEntity ringtoneEntity) {
        this.database.b();
        this.database.c();
        try {
            final int _total = this.updateAdapter.a(ringtoneEntity);
            this.database.k();
            return _total;
        } finally {
            this.database.e();
        }
    }

    @Override
    public RingtoneEntity findById(String id) {
        final m _statement = m.b("SELECT * FROM table_three WHERE rv_six = ?", 1);
        // A null id takes the one-argument branch instead of binding a string.
        if (id == null) {
            _statement.a(1);
        } else {
            _statement.a(1, id);
        }
        this.database.b();
        final Cursor _cursor = a.t.q.b_2.a(this.database, _statement, false);
        try {
            final int _cursorIndexOfTypeCode = a.t.q.a_2.a(_cursor, "rv_six");
            final int _cursorIndexOfName = a.t.q.a_2.a(_cursor, "rv_seven");
            final int _cursorIndexOfDuration = a.t.q.a_2.a(_cursor, "rv_eight");
            final int _cursorIndexOfStartOffsetMillis = a.t.q.a_2.a(_cursor, "rv_nine");
            final int _cursorIndexOfEndOffsetMillis = a.t.q.a_2.a(_cursor, "rv_ten");
            final int _cursorIndexOfFadeInDurationMillis = a.t.q.a_2.a(_cursor, "rv_eleven");
            final int _cursorIndexOfMp3Gain = a.t.q.a_2.a(_cursor, "rv_twevle");
            final int _cursorIndexOfFilePath = a.t.q.a_2.a(_cursor, "rv_thirteen");
            final int _cursorIndexOfIsRecording = a.t.q.a_2.a(_cursor, "rv_fourteen");
            final int _cursorIndexOfIsRecordingFinished = a.t.q.a_2.a(_cursor, "rv_fifteen");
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
            _statement.b();
        }
    }

    @Override
    public List<RingtoneEntity> getAll() {
        final m _statement = m.b("SELECT * FROM table_three", 0);
        this.database.b();
        final Cursor _cursor = a.t.q.b_2.a(this.database, _statement, false);
        try {
            final int _cursorIndexOfTypeCode = a.t.q.a_2.a(_cursor, "rv_six");
            final int _cursorIndexOfName = a.t.q.a_2.a(_cursor, "rv_seven");
            final int _cursorIndexOfDuration = a.t.q.a_2.a(_cursor, "rv_eight");
            final int _cursorIndexOfStartOffsetMillis = a.t.q.a_2.a(_cursor, "rv_nine");
            final int _cursorIndexOfEndOffsetMillis = a.t.q.a_2.a(_cursor, "rv_ten");
            final int _cursorIndexOfFadeInDurationMillis = a.t.q.a_2.a(_cursor, "rv_eleven");
            final int _cursorIndexOfMp3Gain = a.t.q.a_2.a(_cursor, "rv_twevle");
            final int _cursorIndexOfFilePath = a.t.q.a_2.a(_cursor, "rv_thirteen");
            final int _cursorIndexOfIsRecording = a.t.q.a_2.a(_cursor, "rv_fourteen");
            final int _cursorIndexOfIsRecordingFinished = a.t.q.a_2.a(_cursor, "rv_fifteen");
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
            _statement.b();
        }
    }
}
