// Stands in for the device's contacts (ContactsContract, authority "com.android.contacts").
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

/**
 * Contacts, their phone and email rows, and the owner's profile, in a private in-memory SQLite
 * database. Selection, selection args and sortOrder go to SQLite as given; sortOrder ends the SQL,
 * so "display_name ASC LIMIT 20 OFFSET 0" pages. Phone rows keep their number in data1, the type
 * in data2 and the normalized number in data4, as on the device.
 */
public class ContactsProvider extends ContentProvider {

    private static final String AUTHORITY = ContactsContract.AUTHORITY;
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int PHONE_FILTER = 3;
    private static final int EMAILS = 4;
    private static final int PROFILE = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONE_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "profile", PROFILE);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                        + "photo_uri TEXT, photo_thumb_uri TEXT, custom_ringtone TEXT, "
                        + "has_phone_number INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE phone_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "data1 TEXT, data2 INTEGER, data4 TEXT)");
                db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "data1 TEXT, data2 INTEGER)");
                db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
                        + "photo_uri TEXT)");
                // Phone rows carry their contact's name, as the device's data rows do.
                db.execSQL("CREATE VIEW phones AS SELECT phone_rows.*, contacts.display_name AS display_name "
                        + "FROM phone_rows JOIN contacts ON contacts._id = phone_rows.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Phone.CONTENT_FILTER_URI/NUMBER answers the phone rows whose normalized number equals the
     * normalized NUMBER.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case PHONES:
                table = "phones";
                break;
            case PHONE_FILTER:
                table = "phones";
                // Only rows whose data4 equals the normalized filter number come back here. The
                // device's phone filter also matches numbers loosely. So a number stored with a
                // country code and looked up without it can match on the device but gives no row
                // here.
                selection = selection == null || selection.isEmpty() ? "data4 = ?" : "data4 = ? AND (" + selection + ")";
                selectionArgs = prepend(PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()), selectionArgs);
                break;
            case EMAILS:
                table = "emails";
                break;
            case PROFILE:
                table = "profile";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        return helper.getWritableDatabase().update("contacts", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here. The device's contacts provider answers each of its URIs with a MIME
        // type, such as ContactsContract.Contacts.CONTENT_TYPE for the contacts directory.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert throws here. On the device, new contacts come in through the raw_contacts
        // and data URIs, which this matcher does not know. Rows can only be added through
        // addContact, addPhone and addEmail.
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot delete from " + uri);
    }

    /**
     * Adds a contact without phone numbers and returns its id.
     */
    long addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return helper.getWritableDatabase().insert("contacts", null, values);
    }

    /**
     * Adds a phone row and marks its contact as having a phone number.
     */
    void addPhone(long contactId, String number, int type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        values.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(number));
        db.insert("phone_rows", null, values);
        db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[]{contactId});
    }

    void addEmail(long contactId, String address, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
        values.put(ContactsContract.CommonDataKinds.Email.TYPE, type);
        helper.getWritableDatabase().insert("emails", null, values);
    }

    /**
     * Sets the owner's profile name; the profile has no photo.
     */
    void setProfile(String name) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("profile", null, null);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Profile.DISPLAY_NAME, name);
        db.insert("profile", null, values);
    }

    private static String[] prepend(String first, String[] rest) {
        int count = rest == null ? 0 : rest.length;
        String[] args = new String[count + 1];
        args[0] = first;
        for (int i = 0; i < count; i++) {
            args[i + 1] = rest[i];
        }
        return args;
    }
}
