package app.data.dao;

/**
 * Row holder for table_three. Fields are public and also reachable through setters. Defaults apply
 * only to entities built by hand, since both DAO reads overwrite every field.
 */
public class RingtoneEntity {

    public int id = 0x00000000;
    public String name = null;
    public int type = 0x00000000;
    public int position = 0x00000000;
    public int duration = 0x00000000;
    /**
     * Default volume is 12 and default sortOrder is -1. All other ints start at 0 and name starts
     * at null.
     */
    public int volume = 12;
    public int mode = 0x00000000;
    public int color = 0x00000000;
    public int sortOrder = -1;
    public int flags = 0x00000000;

    public int getType() {
        return type;
    }

    public void setType(int types) {
        type = types;
    }

    public void setName(String names) {
        name = names;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volumes) {
        volume = volumes;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int positions) {
        position = positions;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setDuration(int durations) {
        duration = durations;
    }

    public int getDuration() {
        return duration;
    }

    public void setColor(int colors) {
        color = colors;
    }

    public int getColor() {
        return color;
    }

    public void setMode(int modes) {
        mode = modes;
    }

    public int getMode() {
        return mode;
    }
}
