/*
 * Checks that DeviceDatabase keeps its server, location server, fleet, password flag, regBy and
 * hardware address settings when onUpgrade rebuilds the schema. It also checks that a database
 * without a stored token reports the token as expired and that the password flag can be switched
 * off.
 */
package unnamed;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsServersAndFleetSettingsThroughSchemaRebuild() {
        DeviceDatabase database = new DeviceDatabase(context);
        // A new database reports its built-in default server before anything is stored.
        assertEquals("https://dispatch.example:443", database.getServer());

        // One call sets the server, fleet, password flag and location server, as the later asserts
        // read them back.
        database.addTestingInfo("http://127.0.0.1:8123", "demo", 1, true, "http://127.0.0.1:8124");
        database.addRegBy(1);
        database.addHWAddress("00:11:22:33:44:55", true);

        // Calls the upgrade from 1 to 2 directly; everything stored above must read back unchanged
        // afterwards.
        database.onUpgrade(database.getWritableDatabase(), 1, 2);

        assertEquals("http://127.0.0.1:8123", database.getServer());
        assertEquals("http://127.0.0.1:8124", database.getServerLocation());
        assertEquals("demo", database.getFleetId());
        assertTrue(database.isPasswordRequire());
        assertEquals(1, database.getRegBy());
        assertEquals("00:11:22:33:44:55", database.getHWAddress());
        assertTrue(database.isHWPulsar());
    }

    @Test
    public void tokenWithoutRowReadsExpiredAndPasswordToggles() {
        DeviceDatabase database = new DeviceDatabase(context);
        // No token row has been stored, so the token reads as expired.
        assertTrue(database.isTokenExpired());
        database.addPasswordSetting(false);
        assertFalse(database.isPasswordRequire());
    }
}
