/*
 * Gathers the content URIs and column projections used to query audio files from the media store
 * and contacts from the contacts provider. Each projection lists the columns a query should
 * return. The arrays are shared constants, so changing one changes every query that passes it.
 */
package app.media;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

public class MediaQuery {

    public static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * Besides id, album, title, artist, duration and file path, the four IS_ flags tell whether an
     * entry is music, an alarm, a notification or a ringtone.
     */
    public static final String[] AUDIO_PROJECTION = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.IS_MUSIC,
            MediaStore.Audio.AudioColumns.IS_ALARM,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_RINGTONE
    };

    public static final String[] ID_TITLE_PROJECTION = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE
    };

    public static final String[] CONTACT_NAME_PHOTO_PROJECTION = new String[]{
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI
    };

    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;

    /**
     * Returns the contact's id, its name, its thumbnail and full photo URIs, and its custom
     * ringtone if it has one.
     */
    public static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.CUSTOM_RINGTONE
    };

    public static final String[] CONTACT_RINGTONE_PROJECTION = new String[]{
            ContactsContract.Contacts.CUSTOM_RINGTONE
    };

    /**
     * Names columns of phone data rows, where each row carries its owning contact's id and name.
     */
    public static final String[] CONTACT_ID_NAME_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    };

}
