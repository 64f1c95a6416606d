/*
 * Holds the three paged lists for the UI. Each load method replaces its field with a new LiveData
 * built by the given repository, so observers of the previous LiveData must subscribe again to see
 * the new list.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.paging.PagedList;

import androidx.lifecycle.LiveData;

import app.media.ContactItem;
import app.model.MediaItem;
import app.model.RingtoneRef;

public class RingtoneViewModel extends ViewModel {

    public LiveData<PagedList<MediaItem>> ringtones;
    public LiveData<PagedList<ContactItem>> contacts;
    public LiveData<PagedList<RingtoneRef>> ringtoneRefs;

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
