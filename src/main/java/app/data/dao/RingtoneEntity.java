/*
 * Plain mutable holder for one row of the ringtone table. RingtoneDaoImpl reads every field
 * through the getters when binding statements and sets every field through the setters when
 * mapping a cursor.
 */
package app.data.dao;

/**
 * Fields are public and also reachable through getters and setters; the DAO uses only the
 * accessors.
 */
public class RingtoneEntity {

    /**
     * Written to rv_six and matched by the update's WHERE clause, so it decides which row update()
     * and save() change.
     */
    public int id = 0x00000000;
    /**
     * The only reference field, and the only one the DAO can store as SQL NULL.
     */
    public String ringtones = null;
    public int index = 0x00000000;
    public int scheduleType = 0x00000000;
    public int allowed = 0x00000000;
    /**
     * Default hour is 12 and default volume is -1. All other ints start at 0 and ringtones starts
     * at null.
     */
    public int hour = 12;
    public int frequency = 0x00000000;
    public int volumeEnabled = 0x00000000;
    public int volume = -1;
    public int silent = 0x00000000;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRingtones(String ringtones) {
        this.ringtones = ringtones;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getSilent() {
        return silent;
    }

    public void setSilent(int silent) {
        this.silent = silent;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getRingtones() {
        return ringtones;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public int getAllowed() {
        return allowed;
    }

    public void setVolumeEnabled(int volumeEnabled) {
        this.volumeEnabled = volumeEnabled;
    }

    public int getVolumeEnabled() {
        return volumeEnabled;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getFrequency() {
        return frequency;
    }
}
