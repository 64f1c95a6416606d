// Stands in for the device's seed data loader: installs the media library and the contacts.
package stubs.phone;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Registers MediaLibraryProvider and ContactsProvider with Robolectric and fills them from
 * phone-seed.json on the class path. Each audio item's file is a short silent AMR-NB file at
 * EXTERNAL/Music, Ringtones, Alarms or Notifications/TITLE.amr, with mime_type audio/amr.
 */
public final class PhoneStub {

    private PhoneStub() {
    }

    /**
     * Installs both providers and seeds the audio items, contacts and profile.
     */
    public static void install(Context context) {
        installEmpty(context);
        JSONObject seed = readSeed();
        try {
            JSONArray audio = seed.getJSONArray("audio");
            for (int i = 0; i < audio.length(); i++) {
                JSONObject item = audio.getJSONObject(i);
                addAudio(context, item.getString("title"), item.getString("artist"), item.getString("album"),
                        item.getLong("duration"), item.getString("kind"));
            }
            ContactsProvider contacts = contacts();
            JSONArray people = seed.getJSONArray("contacts");
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                long id = contacts.addContact(person.getString("name"));
                JSONArray phones = person.getJSONArray("phones");
                for (int j = 0; j < phones.length(); j++) {
                    contacts.addPhone(id, phones.getJSONObject(j).getString("number"), phones.getJSONObject(j).getInt("type"));
                }
                JSONArray emails = person.getJSONArray("emails");
                for (int j = 0; j < emails.length(); j++) {
                    contacts.addEmail(id, emails.getJSONObject(j).getString("address"), emails.getJSONObject(j).getInt("type"));
                }
            }
            contacts.setProfile(seed.getJSONObject("profile").getString("name"));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad phone-seed.json", e);
        }
    }

    /**
     * Installs both providers with no audio, no contacts and no profile.
     */
    public static void installEmpty(Context context) {
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Writes the item's file and adds its row. kind is song, ringtone, alarm or notification.
     * Returns the row's content URI.
     */
    public static Uri addAudio(Context context, String title, String artist, String album, long durationMs, String kind) {
        String folder;
        String flag;
        if ("song".equals(kind)) {
            folder = Environment.DIRECTORY_MUSIC;
            flag = MediaStore.Audio.Media.IS_MUSIC;
        } else if ("ringtone".equals(kind)) {
            folder = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if ("alarm".equals(kind)) {
            folder = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else if ("notification".equals(kind)) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else {
            throw new IllegalArgumentException("Unknown kind " + kind);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        File file = new File(dir, title + ".amr");
        try {
            dir.mkdirs();
            // The file always holds ten 20 ms frames, 0.2 s of silence, whatever durationMs says.
            // On the device the duration column comes from the file itself, so a player's reported
            // length here will not match the duration column.
            MicrophoneShadow.writeSilentAmr(file, 10);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/amr");
        values.put(flag, 1);
        // Neither provider here calls notifyChange on insert, update or delete. So
        // ContentObservers and loaders registered on these URIs see nothing after seeding, unlike
        // on the device, where such changes notify observers.
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds a contact with one mobile number and one home email; either may be null. Returns the
     * contact's id.
     */
    public static long addContact(String name, String number, String email) {
        ContactsProvider contacts = contacts();
        long id = contacts.addContact(name);
        if (number != null) {
            contacts.addPhone(id, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        if (email != null) {
            contacts.addEmail(id, email, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        }
        return id;
    }

    private static ContactsProvider contacts() {
        return (ContactsProvider) ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
    }

    private static JSONObject readSeed() {
        InputStream in = PhoneStub.class.getResourceAsStream("/phone-seed.json");
        if (in == null) {
            throw new IllegalStateException("phone-seed.json is not on the class path");
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            return new JSONObject(scanner.next());
        } catch (JSONException e) {
            throw new IllegalStateException("Bad phone-seed.json", e);
        } finally {
            scanner.close();
        }
    }
}
