/*
 * Pairs a media row's numeric id with its title for paged lists.
 */
package app.model;

public class RingtoneRef {

    public String title;

    public long id;

    public RingtoneRef(long id, String title) {
        this.id = id;
        this.title = title;
    }

}
