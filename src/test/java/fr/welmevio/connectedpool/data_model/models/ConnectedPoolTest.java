/*
 * Covers ConnectedPool and ConnectedGarden. A clone keeps the settings and the device list. The
 * JSON stored form, rebuilt through DataManager, gives back the very same sensor object. The pool
 * finds each device role, and the manufacturer types it still accepts follow the roles already
 * filled. A garden clone resolves pool identifiers and serials to registered objects.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedPoolTest {

    /**
     * Creates a product of the given type and attaches it to the pool only; it is not added to
     * DataManager's device list.
     */
    private static Product device(ConnectedPool pool, int type, String sn) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        product.manufacturerData.setSN(sn);
        pool.addDevice(product);
        return product;
    }

    @Test
    public void settingsAndDevicesSurviveACloneAndTheStoredForm() throws Exception {
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("pool-1");
        pool.setInstallationType(ConnectedPool.InstallationType.Outdoor);
        pool.setVolume(42.5f);
        pool.setFilteringType(ConnectedPool.FilteringType.Sand);
        pool.setHeatingSystemType(ConnectedPool.HeatingSystemType.Heat_Pump);
        Product gateway = device(pool, 5, "05000000A1B2C3D40001");
        Product sensor = device(pool, 148, "94000000A1B2C3D50001");

        ConnectedPool copy = pool.clone();
        assertEquals("pool-1", copy.getRemoteIdentifier());
        assertEquals(ConnectedPool.InstallationType.Outdoor, copy.getInstallationType());
        assertEquals(42.5f, copy.getVolume(), 0);
        assertEquals(ConnectedPool.FilteringType.Sand, copy.getFilteringType());
        assertEquals(ConnectedPool.HeatingSystemType.Heat_Pump, copy.getHeatingSystemType());
        // The clone's device list holds the same Product objects, in the order they were added.
        assertEquals(Arrays.asList(gateway, sensor), copy.getProducts());

        JSONObject stored = new JSONObject();
        pool.jsonEncode(stored);
        // The JSON goes through its string form first, so only what survives serialization reaches
        // the decoder.
        ConnectedPool reread = DataManager.getInstance().initConnectedPoolFromJSON(new JSONObject(stored.toString()));
        assertSame(sensor, reread.getPoolSensor());

        ConnectedGarden garden = new ConnectedGarden();
        // The pool is registered so the garden's copy can resolve "pool-1". "unknown" matches
        // nothing and is left out, so the copy holds one pool.
        DataManager.getInstance().addConnectedPoolToList(pool);
        garden.setConnectedPoolRemoteIdentifiers(new ArrayList<>(Arrays.asList("pool-1", "unknown")));
        garden.setProductsSerialNumbers(new ArrayList<>(Arrays.asList("05000000A1B2C3D40001")));
        ConnectedGarden gardenCopy = garden.clone();
        assertEquals(1, gardenCopy.getConnectedPools().size());
        // The relay product is resolved from the garden's serial list to the gateway object
        // created above.
        assertSame(gateway, gardenCopy.getRelayProduct());
    }

    @Test
    public void rolesAreFoundAndTheAddableTypesFollowThem() {
        ConnectedPool pool = new ConnectedPool();
        assertFalse(pool.canAddDeviceOfType(148));
        assertTrue(pool.canAddDeviceOfType(21) && pool.canAddDeviceOfType(55) && pool.canAddDeviceOfType(253));
        assertFalse(pool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(29, 71))));

        Product gateway = device(pool, 5, "05000000A1B2C3D40001");
        // Here type 33 fills the pool sensor role, and after the type-48 device is removed it also
        // serves as the pool controller.
        Product other = device(pool, 33, "21000000A1B2C3D60001");
        Product controller = device(pool, 48, "30000000A1B2C3D70001");
        Product analyzer = device(pool, 29, "1D000000A1B2C3D80001");
        Product light = device(pool, 71, "47000000A1B2C3D90001");

        assertSame(gateway, pool.getGateway());
        assertSame(other, pool.getPoolSensor());
        assertSame(controller, pool.getPoolController());
        assertSame(analyzer, pool.getPressureAnalyzer());
        assertEquals(Arrays.asList(light), pool.getLightingProducts());
        assertNull(pool.getSweelerRobotController());

        // The filled roles shape the answers: 21 and 71 are now refused, 148 stays refused, and 29
        // is still accepted although a type-29 device is already attached.
        assertTrue(pool.canAddDeviceOfType(29));
        assertFalse(pool.canAddDeviceOfType(148));
        assertFalse(pool.canAddDeviceOfType(21));
        assertFalse(pool.canAddDeviceOfType(71));
        // Type 21 is refused on its own, yet the list of 21 and 253 is accepted, so the list form
        // does not require every type in the list to be addable.
        assertTrue(pool.canAddDeviceOfTypes(new ArrayList<>(Arrays.asList(21, 253))));

        // Removing the type-48 device frees that slot: type 48 may be added again, and the
        // controller role falls back to the type-33 device.
        pool.removeDevice(controller);
        assertSame(other, pool.getPoolController());
        assertTrue(pool.canAddDeviceOfType(48));
    }
}
