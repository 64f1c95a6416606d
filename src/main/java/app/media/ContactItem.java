/*
 * Holds one contact's numeric id, display name and photo URI, the row type that the contact list
 * pages through and binds.
 */
package app.media;

public class ContactItem {

    public int contactId;
    public String displayName;
    public String photoUri;

    public ContactItem(int contactId, String displayName, String photoUri, String customRingtone) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

}
