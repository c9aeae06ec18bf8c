/*
 * Checks that LocationDatabase starts with no last fix and the China flag off, and that both the
 * stored fix and the flag survive an onUpgrade schema rebuild.
 */
package unnamed;

import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationDatabaseTest {

    @Test
    public void keepsLastFixAndChinaFlagThroughSchemaRebuild() throws Exception {
        // Clears the static singleton by reflection so getInstance builds a new database, and the
        // empty-state asserts do not depend on what earlier tests stored.
        Field instance = LocationDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationDatabase database = LocationDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertNull(database.getLastKnowLocation());
        assertFalse(database.isInChina());

        Location fix = new Location("gps");
        fix.setLatitude(45.42);
        fix.setLongitude(-75.69);
        database.addLastKnowLocation(fix);
        database.setIsInChina(true);
        // The rebuild runs after both values are written; the latitude, longitude and flag must
        // come back as stored.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);

        Location last = database.getLastKnowLocation();
        assertEquals(45.42, last.getLatitude(), 1e-9);
        assertEquals(-75.69, last.getLongitude(), 1e-9);
        assertTrue(database.isInChina());
    }
}
