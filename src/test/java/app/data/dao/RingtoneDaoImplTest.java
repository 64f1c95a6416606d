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
        contact.setName("[1]");
        contact.setMode(2);
        contact.setFlags(3);
        assertEquals(7, dao.insert(contact));
        contact.setName("[1,2]");
        assertEquals(1, dao.update(contact));
        RingtoneEntity found = dao.findById("7");
        assertEquals("[1,2]", found.getName());
        assertEquals(12, found.getVolume());
        assertEquals(2, found.getMode());
        assertEquals(-1, found.getSortOrder());
        assertEquals(3, found.getFlags());
        assertNull(dao.findById("-1"));

        // save updates the row of an existing contact id and inserts the default row (-1)
        contact.setName("[3]");
        assertEquals(1, dao.save(contact));
        RingtoneEntity byDefault = new RingtoneEntity();
        byDefault.setId(-1);
        byDefault.setName("[4]");
        assertEquals(1, dao.save(byDefault));
        assertEquals("[3]", dao.findById("7").getName());
        assertEquals("[4]", dao.findById("-1").getName());
        assertEquals(2, dao.getAll().size());
    }
}
