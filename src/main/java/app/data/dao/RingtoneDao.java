package app.data.dao;

import java.util.List;

/**
 * Access to RingtoneEntity rows, which findById looks up by id.
 */
public interface RingtoneDao {

    long insert(RingtoneEntity ringtoneEntity);

    int update(RingtoneEntity ringtoneEntity);

    RingtoneEntity findById(String id);

    /**
     * Updates the row of the entity's id, or inserts it when none matched. Returns the rows
     * written.
     */
    int save(RingtoneEntity ringtoneEntity);

    List<RingtoneEntity> getAll();
}
