package fr.welmevio.connectedpool.com.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.com.http.traitements.CommandeDetection;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.InputOutputSettings;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.CloudStandIn;
import fr.welmevio.connectedpool.stubs.devices.WifiRelayStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi relay driven through Product over HTTP, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayHttpTest {
    /**
     * Filled by onProductEvent; answer() clears it before each wait, so get(0) is the first event
     * of the current request only.
     */
    private final List<ProductEvent> events = new ArrayList<>();
    private WifiRelayStandIn relay;
    private Product product;

    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        relay = new WifiRelayStandIn("0100000A1B2C3D0001", "Relais garage").start();
        EventBus.getDefault().register(this);
        product = device(1, relay.sn);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        relay.stop();
    }

    private Product device(int type, String sn) {
        Product p = DataManager.getInstance().createProductWithManufacturerType(type);
        p.manufacturerData.setSN(sn);
        p.communicationData.setByNet(true);
        p.communicationData.setIPAddress(relay.address());
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /** Runs the main looper (fake clock included) until the product posts an event. */
    private int answer() throws InterruptedException {
        events.clear();
        // At most 600 rounds, each advancing the fake clock by 100 ms (up to 60 s of simulated
        // time), with 5 ms of real sleep so background threads can deliver; the loop stops at the
        // first event.
        for (int i = 0; i < 600 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Fails here rather than return the type of an event from an earlier request.
        assertFalse("no ProductEvent", events.isEmpty());
        return events.get(0).type;
    }

    /** Runs a cloud call given its success and failure Runnables; true when success ran. */
    private static boolean call(BiConsumer<Runnable, Runnable> call) throws InterruptedException {
        // Stays null until one of the two Runnables runs, so the loop can tell a pending call from
        // a failed one.
        AtomicReference<Boolean> done = new AtomicReference<>();
        call.accept(() -> done.set(true), () -> done.set(false));
        for (int i = 0; i < 600 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // A timeout leaves null, which counts as failure.
        return Boolean.TRUE.equals(done.get());
    }

    @Test
    public void relayAwayFromTheLanIsReadAndWrittenThroughTheCloud() throws Exception {
        CloudStandIn.start();
        // With network off the product goes through the cloud; logging in and adding the module
        // give it the platform id used in the property name.
        product.communicationData.setByNet(false);
        assertTrue(call((ok, ko) -> Networking.login("pool@example.com", "pool1234", ok, ko)));
        assertTrue(call((ok, ko) -> Networking.addModuleToUser(product, ok, ko)));
        String property = CloudStandIn.RELAY_PROPERTY + product.manufacturerData.getIdIJC();
        System.setProperty(property, relay.address());
        try {
            relay.status.put("rssi", 2);
            product.readState();
            assertEquals(4, answer());
            // The read state goes to the cache copy, and writeConfiguration takes that edited
            // cache as the values to send.
            Product cache = DataManager.getInstance().getDeviceCache(product);
            assertEquals(2, cache.generalData.getRssi());
            cache.generalData.setName("Relais piscine");
            product.writeConfiguration(cache);
            assertEquals(6, answer());
            assertEquals("Relais piscine", relay.configuration.getString("name"));
        } finally {
            System.clearProperty(property);
        }
        // With the property cleared the cloud has no relay to forward to, so the same read now
        // ends with event type 1.
        product.readState();
        assertEquals(1, answer());
    }

    @Test
    public void configurationWrittenIsReadBack() throws Exception {
        product.readConfiguration();
        assertEquals(4, answer());
        assertEquals("Relais garage", product.generalData.getName());

        Product cache = DataManager.getInstance().getDeviceCache(product);
        cache.generalData.setName("Relais abri");
        product.writeConfiguration(cache);
        assertEquals(6, answer());
        assertEquals("Relais abri", relay.configuration.getString("name"));

        // The name is blanked first, so the name seen afterwards can only come from this read.
        product.generalData.setName("");
        product.readConfiguration();
        assertEquals(4, answer());
        assertEquals("Relais abri", product.generalData.getName());
    }

    @Test
    public void anInputOfUndefinedTypeKeepsItsLeakVolume() throws Exception {
        Product sensor = device(148, "9400000A1B2C3D0001");
        Product cache = DataManager.getInstance().getDeviceCache(sensor);
        // Product and cache get the same input and output counts, so both the written and the read
        // configuration have a slot at input 0, output 0.
        for (Product p : new Product[] {sensor, cache}) {
            p.manufacturerData.setNbIn(1);
            p.manufacturerData.setNbOut(1);
        }
        InputOutputSettings settings = cache.inputsData.mInputs[0].getInputOutputsSettings(0);
        // The leak volume of 500 must survive the write then read round trip, even though the
        // input's type is never set.
        settings.setOutputHighRawValue(900);
        settings.setOutputLeakAlertVolumeRawValue(500);
        sensor.writeConfiguration(cache);
        assertEquals(6, answer());
        sensor.readConfiguration();
        assertEquals(4, answer());
        assertEquals(500, sensor.inputsData.mInputs[0].getInputOutputsSettings(0).getOutputLeakAlertVolumeRawValue());
    }

    @Test
    public void detectionStartsThenReportsTheProductFound() throws Exception {
        CommandeDetection start = new CommandeDetection();
        start.mbActiveDetection = true;
        start.mCategorie = 2;
        product.detectionControl(start);
        assertEquals(10, answer());
        assertEquals(1, relay.detection.getInt("detection"));

        // Nothing is detectable yet, so the read ends with type 9; once detectable is set, the
        // same read ends with type 10 and the product is marked as found.
        product.detectionState();
        assertEquals(9, answer());
        relay.detectable = new JSONObject().put("type", "LR-MB-10").put("name", "Vanne").put("msn", "E600000A1B2C3D0001");
        product.detectionState();
        assertEquals(10, answer());
        assertTrue(product.relayScanStatusData.estProduitDetecte());
    }

    @Test
    public void identificationStatusValuesAndInventoryRead() throws Exception {
        product.identification();
        assertEquals(3, answer());
        assertEquals(2, product.manufacturerData.getMajorVSoft());

        relay.status.put("rssi", 4);
        product.readState();
        assertEquals(4, answer());
        assertEquals(4, DataManager.getInstance().getDeviceCache(product).generalData.getRssi());

        // Fresh InputsData on both the product and the cache, so the 512 stored under key "1" can
        // only reach mInputs[1] through this read.
        product.inputsData = new InputsData();
        DataManager.getInstance().getDeviceCache(product).inputsData = new InputsData();
        relay.values.put("1", 512);
        product.readSensorValue(1);
        assertEquals(4, answer());
        assertEquals(512, DataManager.getInstance().getDeviceCache(product).inputsData.mInputs[1].getCurrentRawValue());

        // The child is registered first, so the inventory can match its SN and set its parent SN
        // to the relay's.
        Product child = device(230, "E600000A1B2C3D0002");
        relay.devices.add(child.manufacturerData.getSN());
        product.inventory();
        assertEquals(4, answer());
        assertTrue(product.relayInventory.containsSN(child.manufacturerData.getSN()));
        assertEquals(relay.sn, child.generalData.getParentSN());

        CommandeAssociation cmd = new CommandeAssociation();
        cmd.mTblAssocieDissocie.add(child.manufacturerData.getSN());
        product.dissociation(cmd);
        assertEquals(6, answer());
        assertTrue(relay.devices.isEmpty());
    }

    @Test
    public void programsWrittenAreReadBack() throws Exception {
        relay.configuration.put("inputs", new JSONObject());
        Product controller = device(21, "1500000A1B2C3D0003");
        Product cache = DataManager.getInstance().getDeviceCache(controller);
        cache.poolProgramming.mPrograms[0].mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        cache.poolProgramming.mPrograms[0].pauseDays = 3;
        controller.writeConfiguration(cache);
        assertEquals(6, answer());
        assertEquals("auto", relay.programs.get("programs/0").getString("mode"));

        // Zeroed on the product, so the 3 seen after the read comes from the program the relay
        // stored under "programs/0".
        controller.poolProgramming.mPrograms[0].pauseDays = 0;
        controller.readConfiguration();
        assertEquals(4, answer());
        assertEquals(3, controller.poolProgramming.mPrograms[0].pauseDays);
    }

    @Test
    public void relayNotAnsweringGivesAnError() throws Exception {
        relay.stop();
        product.readState();
        assertEquals(1, answer());
        assertEquals(3, events.get(0).body.getInt("phase"));
        assertFalse(product.communicationData.isOnline());
    }
}
