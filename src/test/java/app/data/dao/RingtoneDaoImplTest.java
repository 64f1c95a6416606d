/*
 * Exercises the ringtone DAO against the app database from RingtoneManagerDB under Robolectric.
 * One contact row is inserted, updated and read back, and the values never set are checked for
 * their defaults. save is then shown to update an existing id and to insert the -1 default row.
 */
package app.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calterix.ringtonemanagerlite.dbhelper.RingtoneManagerDB;

import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class RingtoneDaoImplTest {

    /**
     * Runs both before and after each test, so the shared database is closed on both sides of it.
     */
    @Before
    @After
    public void closeDatabase() {
        Device.closeDatabase();
    }

    @Test
    public void freshDatabaseInsertsUpdatesFindsAndSaves() {
        RingtoneDao dao = RingtoneManagerDB.getDatabase(RuntimeEnvironment.getApplication()).ringtoneDao();
        RingtoneEntity contact = new RingtoneEntity();
        contact.setId(7);
        contact.setRingtones("[1]");
        contact.setFrequency(2);
        contact.setSilent(3);
        // insert returns the row id, which here is the contact id 7.
        assertEquals(7, dao.insert(contact));
        contact.setRingtones("[1,2]");
        assertEquals(1, dao.update(contact));
        RingtoneEntity found = dao.findById("7");
        assertEquals("[1,2]", found.getRingtones());
        // Hour and volume were never set, so they read back as 12 and -1.
        assertEquals(12, found.getHour());
        assertEquals(2, found.getFrequency());
        assertEquals(-1, found.getVolume());
        assertEquals(3, found.getSilent());
        // An id with no row gives null instead of throwing.
        assertNull(dao.findById("-1"));

        // save updates the row of an existing contact id and inserts the default row (-1)
        contact.setRingtones("[3]");
        assertEquals(1, dao.save(contact));
        RingtoneEntity byDefault = new RingtoneEntity();
        byDefault.setId(-1);
        byDefault.setRingtones("[4]");
        // save returns 1 both for the update above and for this insert.
        assertEquals(1, dao.save(byDefault));
        assertEquals("[3]", dao.findById("7").getRingtones());
        assertEquals("[4]", dao.findById("-1").getRingtones());
        // Exactly the contact row and the default row exist, so neither save duplicated a row.
        assertEquals(2, dao.getAll().size());
    }
}
