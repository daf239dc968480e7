/*
 * Checks that User takes its rights from the codes in its userGroups array and skips entries that
 * are not objects. A userGroups given as a single object rather than an array grants nothing. The
 * agency is read when present and is null otherwise.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void rightsComeFromTheUserGroupCodes() throws Exception {
        User technician = new User(new JSONObject("{\"userGroups\":[\"x\",{\"code\":\"bluetooth-module-maintenance\"},"
                + "{\"code\":\"professional\"}],\"agency\":{\"name\":\"Blue Pools\"}}"));
        assertTrue(technician.getHasMaintenanceRights());
        assertFalse(technician.getHasCellularRights());
        assertTrue(technician.isProfessional());
        assertEquals("Blue Pools", technician.getAgency().getName());

        User owner = new User(new JSONObject("{\"userGroups\":{\"code\":\"professional\"}}"));
        assertFalse(owner.getHasMaintenanceRights());
        assertFalse(owner.isProfessional());
        assertNull(owner.getAgency());
        // The cellular right comes from its own group code, separate from the maintenance one.
        assertTrue(new User(new JSONObject("{\"userGroups\":[{\"code\":\"cellular-bst-maintenance\"}]}")).getHasCellularRights());
    }
}
