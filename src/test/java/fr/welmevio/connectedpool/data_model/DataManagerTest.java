package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.LRPC_EU;
import fr.welmevio.connectedpool.data_model.products.Product;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Builds the product through DataManager's own factory so its concrete class follows the type.
     * It then fills the serial, Bluetooth address and platform id that the lookups below match on.
     */
    private static Product product(int type, String sn, String address, String idIJC) {
        Product product = DataManager.getInstance().createProductWithManufacturerType(type);
        product.manufacturerData.setSN(sn);
        product.manufacturerData.setBleAddress(address);
        product.manufacturerData.setIdIJC(idIJC);
        return product;
    }

    @Test
    public void devicesKeptOnceAndFoundBySerialAddressAndPlatformId() {
        DataManager dataManager = DataManager.getInstance();
        Product controller = product(21, "15000000A1B2C3D4", "AA:BB:CC:DD:EE:01", "m-1");
        Product relay = product(5, "05000000A1B2C3D5", "", "m-2");
        dataManager.addProductToDevicesList(controller);
        dataManager.addProductToDevicesList(relay);
        // the same device read again (another object, same serial) is not added twice
        dataManager.addProductToDevicesList(product(21, "15000000A1B2C3D4", "", ""));
        // Adding the very same object a second time must also leave the list unchanged, so the
        // count below stays at two.
        dataManager.addProductToDevicesList(controller);

        assertEquals(2, dataManager.getDevicesList().size());
        assertSame(controller, dataManager.getDevice("15000000A1B2C3D4"));
        // A lookup by Product goes through its serial: a different object with the same serial
        // still returns the registered controller.
        assertSame(controller, dataManager.getDevice(product(21, "15000000A1B2C3D4", "", "")));
        // The address lookup ignores case: the lowercase query finds the device that was
        // registered with an uppercase address.
        assertSame(controller, dataManager.getDeviceWithAddress("aa:bb:cc:dd:ee:01"));
        assertSame(relay, dataManager.getDeviceWithPlatformId("m-2"));
        assertNull(dataManager.getDevice("unknown"));
        // None of the registered devices has an empty platform id, so this lookup must return null
        // rather than some first match.
        assertNull(dataManager.getDeviceWithPlatformId(""));

        // the kind of product follows the manufacturer type
        assertTrue(controller instanceof LRPC_EU);
        assertTrue(controller.isPoolProgrammingProduct() && controller.isSensorProduct());
        assertTrue(relay.relayInventory != null && !relay.isSensorProduct());
        // With 253 and 2 the two-argument factory yields an IPX that reports itself as a robot
        // controller and already has a Bluetooth mode set.
        Product robot = dataManager.createProductWithManufacturerType(253, 2);
        assertTrue(robot instanceof IPX && robot.isSweelerRobotController());
        assertNotNull(robot.communicationData.bluetoothMode);
        // Type 0 maps to no product class, so the factory returns null instead of a default
        // product.
        assertNull(dataManager.createProductWithManufacturerType(0));

        // Dropping removes the device from the list, so the lookup by its serial then fails.
        dataManager.dropProduct(relay);
        assertNull(dataManager.getDevice("05000000A1B2C3D5"));
    }

    @Test
    public void editCopyKeptUntilItsPendingCopyIsDropped() {
        DataManager dataManager = DataManager.getInstance();
        Product controller = product(21, "15000000A1B2C3D4", "", "m-1");
        controller.generalData.setName("Pool");
        // Before the device is registered, there is no cache copy to hand out.
        assertNull(dataManager.getDeviceCache(controller));
        dataManager.addProductToDevicesList(controller);

        // The first cache request makes a separate copy with the same name and class. Later
        // requests return that same copy, so every caller edits one shared draft.
        Product cache = dataManager.getDeviceCache(controller);
        assertNotSame(controller, cache);
        assertSame(cache, dataManager.getDeviceCache(controller));
        assertEquals("Pool", cache.generalData.getName());
        assertTrue(cache instanceof LRPC_EU);

        // Edits to the cache do not reach the registered device, and no pending copy exists until
        // saveCurrent is called.
        cache.generalData.setName("Edited");
        assertEquals("Pool", controller.generalData.getName());
        assertNull(dataManager.getLastDevice(controller));
        // saveCurrent stores a snapshot of the cache as the device's pending copy, which
        // getLastDevice reads back.
        dataManager.saveCurrent(cache);
        Product last = dataManager.getLastDevice(controller);
        assertEquals("Edited", last.generalData.getName());
        // the pending copy is a snapshot: later edits stay in the cache only
        cache.generalData.setName("Edited again");
        assertEquals("Edited", dataManager.getLastDevice(controller).generalData.getName());
        assertSame(cache, dataManager.getDeviceCache(controller));

        // saved device and pending copy are read back after a restart
        dataManager.saveProduct(controller);
        // Restart.app builds a new App on the same files and SharedPreferences, so the singleton
        // reloads from storage.
        Restart.app();
        DataManager restarted = DataManager.getInstance();
        assertNotSame(dataManager, restarted);
        Product readBack = restarted.getDevice("15000000A1B2C3D4");
        assertTrue(readBack instanceof LRPC_EU);
        assertEquals("Pool", readBack.generalData.getName());
        assertEquals("m-1", readBack.manufacturerData.getIdIJC());
        assertEquals("Edited", restarted.getLastDevice(readBack).generalData.getName());

        // dropping the pending copy gives up the edits: the next edit copy starts from the device
        Product restartedCache = restarted.getDeviceCache(readBack);
        restartedCache.generalData.setName("Given up");
        // dropCurrent clears the pending copy and the cache together. The next getDeviceCache
        // therefore hands out a new object built from the device, which still carries "Pool".
        restarted.dropCurrent(readBack);
        assertNull(restarted.getLastDevice(readBack));
        assertNotSame(restartedCache, restarted.getDeviceCache(readBack));
        assertEquals("Pool", restarted.getDeviceCache(readBack).generalData.getName());
    }

    @Test
    public void poolsGardensAndNearbyDevices() {
        DataManager dataManager = DataManager.getInstance();
        // This sensor's serial is the one the pool lists, and the sensor is saved below so the
        // restarted manager can find it.
        Product sensor = product(148, "94000000A1B2C3D6", "", "m-3");
        dataManager.addProductToDevicesList(sensor);

        // a pool not yet on the cloud is found under "" until it gets its identifier
        ConnectedPool pool = new ConnectedPool();
        dataManager.addConnectedPoolToList(pool);
        assertSame(pool, dataManager.getConnectedPool(""));
        // Once the pool gets its identifier, the lookup key moves with it: "p1" finds the pool and
        // "" no longer does.
        pool.setRemoteIdentifier("p1");
        pool.setProductsSerialNumbers(new ArrayList<>(Collections.singletonList("94000000A1B2C3D6")));
        assertSame(pool, dataManager.getConnectedPool("p1"));
        assertNull(dataManager.getConnectedPool(""));

        ConnectedGarden garden = new ConnectedGarden();
        garden.setRemoteIdentifier("g1");
        dataManager.addConnectedGardenToList(garden);
        // A second garden with the same remote identifier replaces the first rather than being
        // appended, so one entry remains and it is the newer object.
        ConnectedGarden refreshed = new ConnectedGarden();
        refreshed.setRemoteIdentifier("g1");
        dataManager.addConnectedGardenToList(refreshed);
        assertEquals(1, dataManager.getConnectedGardensList().size());
        assertSame(refreshed, dataManager.getConnectedGarden("g1"));

        // a saved pool comes back with its devices
        dataManager.saveProduct(sensor);
        dataManager.saveConnectedPool(pool);
        Restart.app();
        ConnectedPool readBack = DataManager.getInstance().getConnectedPool("p1");
        assertNotSame(pool, readBack);
        assertEquals(1, readBack.getProducts().size());
        assertEquals("94000000A1B2C3D6", readBack.getProducts().get(0).manufacturerData.getSN());

        // each advertisement of a device replaces its entry in the nearby list
        DataManager restarted = DataManager.getInstance();
        Product seen = product(21, "15000000A1B2C3D4", "AA:BB:CC:DD:EE:01", "");
        Product seenAgain = product(21, "15000000A1B2C3D4", "AA:BB:CC:DD:EE:01", "");
        // Looking up with the earlier object still returns the later one, so entries are matched
        // by the device's fields rather than by object reference.
        restarted.addProductToBluetoothNearbyDevicesList(seen);
        restarted.addProductToBluetoothNearbyDevicesList(seenAgain);
        assertEquals(1, restarted.getNearbyBluetoothDevicesList().size());
        assertSame(seenAgain, restarted.getNearbyBluetoothDevice(seen));
    }

}
