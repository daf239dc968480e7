package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgencyTest {

    @Test
    public void agencyAndItsProductsParsedFromCloudJson() throws Exception {
        Agency agency = new Agency(new JSONObject("{\"name\":\"Blue Pools\",\"enable\":true,\"id\":\"a1\","
                + "\"products\":[{\"name\":\"Sensor\",\"code\":\"S1\",\"sold\":true},{\"name\":\"Relay\",\"code\":\"R2\"}]}"));
        assertEquals("Blue Pools", agency.getName());
        assertTrue(agency.isEnabled());
        assertEquals(2, agency.getProducts().size());
        assertEquals("S1", agency.getProducts().get(0).getCode());
        assertTrue(agency.getProducts().get(0).getSold());
        assertFalse(agency.getProducts().get(1).getSold());

        Agency bare = new Agency(new JSONObject("{}"));
        assertEquals("", bare.getName());
        assertTrue(bare.getProducts().isEmpty());
    }
}
