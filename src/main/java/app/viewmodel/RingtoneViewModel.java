package app.viewmodel;

import a.o.y;
import a.r.g;

import androidx.lifecycle.LiveData;

import app.media.ContactItem;
import app.model.MediaItem;
import app.model.RingtoneRef;

/**
 * Each load call replaces its field with new LiveData, and observers of the previous value are not
 * moved over. Fields stay null until loaded.
 */
public class RingtoneViewModel extends y {

    public LiveData<g<MediaItem>> ringtones;
    public LiveData<g<ContactItem>> contacts;
    public LiveData<g<RingtoneRef>> ringtoneRefs;

    public void loadRingtones(RingtoneRepository repository) {
        ringtones = repository.getRingtones();
    }

    public void loadContacts(RingtoneRepository repository) {
        contacts = repository.getContacts();
    }

    public void loadRingtoneRefs(RingtoneRepository repository) {
        ringtoneRefs = repository.getRingtoneRefs();
    }
}
