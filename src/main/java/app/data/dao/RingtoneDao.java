package app.data.dao;

import java.util.List;

/**
 * Access to RingtoneEntity rows, which findById looks up by id.
 */
public interface RingtoneDao {

    long insert(RingtoneEntity ringtoneEntity);

    int update(RingtoneEntity ringtoneEntity);

    RingtoneEntity findById(String id);

    List<RingtoneEntity> getAll();
}
