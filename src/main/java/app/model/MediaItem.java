/*
 * Holds one audio entry's library id, album id, duration, text columns, file path and four kind
 * flags as public fields, all set once by the constructor. Equality compares every column, while
 * the hash folds only the 64-bit id into an int, so equal items always hash alike.
 */
package app.model;

/**
 * One row of the audio list. The flags tell which kind of sound the row is.
 */
public class MediaItem {

    public long id;
    public long albumId;
    public int duration;
    public String title;
    public String album;
    public String artist;
    public String path;
    /**
     * The four kind flags are independent, and nothing here stops several of them being true at
     * once.
     */
    public boolean isAlarm;
    public boolean isNotification;
    public boolean isSong;
    public boolean isRingtone;

    public MediaItem(long id, long albumId, int duration, String title, String album, String artist, String path,
                     boolean isAlarm, boolean isNotification, boolean isSong, boolean isRingtone) {
        this.id = id;
        this.albumId = albumId;
        this.duration = duration;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.isSong = isSong;
        this.isRingtone = isRingtone;
    }

    /**
     * Two rows hold the same contents when every column matches.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false before any cast.
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        return id == other.id && albumId == other.albumId && duration == other.duration
                && java.util.Objects.equals(title, other.title) && java.util.Objects.equals(album, other.album)
                && java.util.Objects.equals(artist, other.artist) && java.util.Objects.equals(path, other.path)
                && isAlarm == other.isAlarm && isNotification == other.isNotification
                && isSong == other.isSong && isRingtone == other.isRingtone;
    }

    @Override
    public int hashCode() {
        // XORs the high and low halves of the id, so id 7 hashes to 7. Items that differ only
        // outside the id share a bucket but still compare unequal.
        return (int) (id ^ (id >>> 32));
    }
}
