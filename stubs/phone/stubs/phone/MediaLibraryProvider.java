// Stands in for the device's media library (MediaStore's audio table, authority "media").
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * The audio table of the media library, in a private in-memory SQLite database. Selection,
 * selection args and sortOrder go to SQLite as given; sortOrder ends the SQL, so a sortOrder such
 * as "title ASC LIMIT 20 OFFSET 40" pages. A ".../audio/media/ID" URI adds "_id = ?" to the
 * selection.
 */
public class MediaLibraryProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/audio/media/#", AUDIO_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so every installed phone starts empty.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "album_id INTEGER, "
                        + "title TEXT, "
                        + "album TEXT, "
                        + "artist TEXT, "
                        + "duration INTEGER, "
                        + "_data TEXT, "
                        + "is_music INTEGER NOT NULL DEFAULT 0, "
                        + "is_alarm INTEGER NOT NULL DEFAULT 0, "
                        + "is_notification INTEGER NOT NULL DEFAULT 0, "
                        + "is_ringtone INTEGER NOT NULL DEFAULT 0, "
                        + "title_key TEXT, "
                        + "mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (match(uri) == AUDIO_ID) {
            selection = withId(selection);
            selectionArgs = withId(uri, selectionArgs);
        }
        return helper.getReadableDatabase().query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The directory's type for the table, and the row's mime_type for one item (null when the row
     * is missing).
     */
    @Override
    public String getType(Uri uri) {
        if (match(uri) == AUDIO) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor cursor = query(uri, new String[]{MediaStore.Audio.Media.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * title_key defaults to the lower-cased title, and album_id to the id already used by the same
     * album, or a new one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != AUDIO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = withTitleKey(values);
        String album = row.getAsString(MediaStore.Audio.Media.ALBUM);
        if (!row.containsKey(MediaStore.Audio.Media.ALBUM_ID) && album != null) {
            row.put(MediaStore.Audio.Media.ALBUM_ID, DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT album_id FROM audio WHERE album = ?1 LIMIT 1), "
                            + "(SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio))",
                    new String[]{album}));
        }
        long id = db.insert("audio", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (match(uri) == AUDIO_ID) {
            selection = withId(selection);
            selectionArgs = withId(uri, selectionArgs);
        }
        return helper.getWritableDatabase().update("audio", withTitleKey(values), selection, selectionArgs);
    }

    /**
     * Removes rows only; the files stay where they are.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) == AUDIO_ID) {
            selection = withId(selection);
            selectionArgs = withId(uri, selectionArgs);
        }
        // The device's media provider also removes the file when it deletes an audio row. Here the
        // .amr files written by PhoneStub.addAudio stay on disk after their rows are gone.
        return helper.getWritableDatabase().delete("audio", selection, selectionArgs);
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String withId(String selection) {
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    private static ContentValues withTitleKey(ContentValues values) {
        ContentValues row = new ContentValues(values);
        String title = row.getAsString(MediaStore.Audio.Media.TITLE);
        if (title != null && !row.containsKey(MediaStore.Audio.Media.TITLE_KEY)) {
            // title_key here is the plain lower-cased title. On the device,
            // MediaStore.Audio.keyFor builds a collation key. So sorting or comparing on title_key
            // can order titles differently here than on the device.
            row.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase(Locale.ROOT));
        }
        return row;
    }
}
