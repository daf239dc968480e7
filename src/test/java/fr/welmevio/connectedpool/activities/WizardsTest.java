package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.activities.SetupTest.clickButton;
import static fr.welmevio.connectedpool.activities.SetupTest.clickRow;
import static fr.welmevio.connectedpool.activities.SetupTest.cloud;
import static fr.welmevio.connectedpool.activities.SetupTest.device;
import static fr.welmevio.connectedpool.activities.SetupTest.intent;
import static fr.welmevio.connectedpool.activities.SetupTest.newPool;
import static fr.welmevio.connectedpool.activities.SetupTest.nextIntent;
import static fr.welmevio.connectedpool.activities.SetupTest.start;
import static fr.welmevio.connectedpool.activities.SetupTest.steps;
import static fr.welmevio.connectedpool.activities.SetupTest.title;
import static fr.welmevio.connectedpool.activities.SetupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.camera.GraphicOverlay;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.stubs.devices.IpxModuleStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.RelayStandIn;

/** The pool controller wizard, the IPX module added by its serial number, back into operation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class WizardsTest {
    /**
     * Used only for its setUp and tearDown around each test; every other helper comes in as a
     * static import.
     */
    private final SetupTest setup = new SetupTest();

    @Before
    public void setUp() {
        setup.setUp();
    }

    @After
    public void tearDown() {
        setup.tearDown();
    }

    @Test
    public void theControllerWizardKeepsItsAnswersAndPairsTheControllerWithTheGateway() {
        RelayStandIn relayStandIn = new RelayStandIn("00:11:22:33:44:11", "Relay");
        PoolControllerStandIn controllerStandIn = new PoolControllerStandIn("00:11:22:33:44:12", "PC");
        controllerStandIn.paired = false;
        ConnectedPool pool = newPool();
        // Only the relay is added to the pool; the controller is reached through the serial number
        // in the intent.
        pool.addDevice(device(relayStandIn, 0));
        Product controller = device(controllerStandIn, 0);
        Intent intent = intent(StepByStepControllerSetupActivity.class).putExtra("connectedPool", pool.getRemoteIdentifier())
                .putExtra("deviceSerialNumber", controller.manufacturerData.getSN())
                .putExtra("fromInstallation", true).putExtra("featureSteps", steps(FeatureStep.pool));
        // This first run gets a copy of the intent, so the original is left as built for the
        // second wizard below.
        StepByStepControllerSetupActivity unplugged = start(StepByStepControllerSetupActivity.class, new Intent(intent));
        // Answering no leads to the power-off message, whose button opens the pool-controller PDF
        // guide through ACTION_VIEW.
        clickRow(unplugged, unplugged.getString(R.string.no));
        assertEquals(unplugged.getString(R.string.powerOffYourInstallationAndPlugYourEquipmentBeforeResumingSetup), title(unplugged));
        // The button is not visible at once, so it is waited on before the click.
        waitFor(() -> unplugged.findViewById(R.id.button).getVisibility() == View.VISIBLE);
        clickButton(unplugged);
        Intent guide = shadowOf(unplugged).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertTrue(guide.getDataString().endsWith("pool-controller.pdf"));

        // Second run on the same controller, now answering yes to go through the whole wizard.
        StepByStepControllerSetupActivity wizard = start(StepByStepControllerSetupActivity.class, intent);
        assertEquals(wizard.getString(R.string.didYouConnectAllTheEquipmentToYourPoolCommand), title(wizard));
        clickRow(wizard, wizard.getString(R.string.yes));
        clickButton(wizard);
        String aux2 = wizard.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 2);
        // The first auxiliary question comes after an asynchronous step, so its title is waited on
        // while the second one's text is prepared in advance.
        waitFor(() -> title(wizard).equals(wizard.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1)));
        clickRow(wizard, wizard.getString(R.string.none));
        assertEquals(aux2, title(wizard));
        // Aux 1 and aux 2 both get none; the PT100 row that follows answers the next question,
        // which ends up as input 0 in the cache.
        clickRow(wizard, wizard.getString(R.string.none));
        clickRow(wizard, Input.SensorType.thermometer_PT100.toString());
        assertEquals(wizard.getString(R.string.doYouHaveAnAutomaticShutterWithLimitSwitch), title(wizard));
        clickRow(wizard, wizard.getString(R.string.no));
        assertEquals(wizard.getString(R.string.keepPhoneCloseToModule), title(wizard));
        clickButton(wizard);
        waitFor(() -> title(wizard).equals(wizard.getString(R.string.testSucceeded)));
        assertTrue(controllerStandIn.paired);
        clickButton(wizard);

        Intent next = nextIntent(wizard, StartSetupActivity.class);
        assertEquals(controller.manufacturerData.getSN(), next.getStringExtra("deviceSerialNumber"));
        // The answers are kept in the device cache: input 0 PT100 and input 1 left undefined.
        Product cache = DataManager.getInstance().getDeviceCache(controller);
        assertEquals(Input.SensorType.thermometer_PT100, cache.inputsData.mInputs[0].getType());
        assertEquals(Input.SensorType.undefined, cache.inputsData.mInputs[1].getType());
    }

    /** The controller screen of the pool, the module near it, the capture screen: the entry then pairs the module. */
    private void pairIpx(String id, Consumer<BarcodeCaptureActivity> entry) throws Exception {
        PoolControllerStandIn controllerStandIn = new PoolControllerStandIn("00:11:22:33:44:22", "PC");
        controllerStandIn.nearby.add(new IpxModuleStandIn(id, "AABBCCDDEEFF"));
        ConnectedPool pool = newPool();
        Product controller = device(controllerStandIn, 0);
        pool.addDevice(controller);
        Intent intent = intent(BarcodeCaptureActivity.class).putExtra("connectedPool", pool.getRemoteIdentifier())
                .putExtra("deviceSerialNumber", controller.manufacturerData.getSN());
        BarcodeCaptureActivity capture = start(BarcodeCaptureActivity.class, intent);
        // The entry runs on the capture screen, which finishes itself once the module is paired.
        entry.accept(capture);

        waitFor(capture::isFinishing);
        String sn = "FD000102" + "02AABBCCDDEEFF0001";
        assertTrue(controller.ipxData.getIpxModules().contains(sn));
        Product module = DataManager.getInstance().getDevice(sn);
        // The module's name ends with the last six characters of that same value.
        assertEquals("IPX-DDEEFF", module.generalData.getName());
        assertEquals(Input.SensorType.pHSensor, module.inputsData.mInputs[1].getType());
        // The pool's module list on the server now holds the module's IdIJC.
        assertTrue(cloud("pools", pool.getRemoteIdentifier()).getJSONArray("modules").toString().contains(module.manufacturerData.getIdIJC()));
    }

    @Test
    public void anIpxModuleEnteredBySerialIsPairedWithTheControllerAndAddedToThePool() throws Exception {
        pairIpx("1234-567890-123", capture -> {
            // Resetting first makes getLatestDialog return the manual-entry dialog the menu item
            // opens.
            ShadowDialog.reset();
            shadowOf(capture).clickMenuItem(R.id.manualEntry);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText serial = dialog.findViewById(R.id.editText);
            serial.setText("1234-5678");
            assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            serial.setText("1234-567890-123");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void aScannedQrCodePairsTheModuleOfItsSecondField() throws Exception {
        // the barcode engine is missing here: its tracker gets the code as the detector would hand it
        pairIpx("QR0042", capture -> {
            Barcode code = new Barcode();
            code.rawValue = "IPX  QR0042  ELECTROLYZER";
            code.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 90), new Point(10, 90)};
            GraphicOverlay<BarcodeCaptureActivity.BarcodeGraphic> overlay = capture.findViewById(R.id.graphicOverlay);
            // The inner factory is created through capture.new, so the tracker draws on this
            // activity's overlay.
            Tracker<Barcode> tracker = capture.new BarcodeTrackerFactory(overlay).create(code);
            // Calls follow the Tracker order: onNewItem first, then updates for the same code.
            tracker.onNewItem(7, code);
            tracker.onUpdate(null, code);
            tracker.onUpdate(null, code);
        });
    }

    @Test
    public void aWinteredDeviceGoesBackIntoOperationThroughItsCalibrationOrTheShop() {
        PoolControllerStandIn controllerStandIn = new PoolControllerStandIn("00:11:22:33:44:32", "PC");
        Product controller = device(controllerStandIn, 0);
        // The controller is marked wintered before the back-into-operation screen opens.
        controller.generalData.setWintered(true);
        Intent intent = intent(StepByStepBackIntoOperationActivity.class).putExtra("deviceSerialNumber", controller.manufacturerData.getSN());
        StepByStepBackIntoOperationActivity back = start(StepByStepBackIntoOperationActivity.class, intent);
        clickRow(back, back.getString(R.string.yes));
        // yes then noIOrder opens the shop in a viewer; the URL carries the signed-in user's
        // email, with the at sign encoded as %40, and signature.
        clickRow(back, back.getString(R.string.noIOrder));
        Intent shop = shadowOf(back).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().contains("email=pool%40example.com&sig=sig-u1&followUrl=https://www.poolshop.example/"));

        // Answering yes at the same step instead leads to calibration of input index 1 with
        // backIntoOperation set, and the screen finishes.
        clickRow(back, back.getString(R.string.yes));
        Intent calibration = nextIntent(back, SensorCalibrationActivity.class);
        assertEquals(1, calibration.getIntExtra("inputIndex", 0));
        assertTrue(calibration.getBooleanExtra("backIntoOperation", false));
        assertEquals(controller.manufacturerData.getSN(), calibration.getStringExtra("deviceSerialNumber"));
        assertTrue(back.isFinishing());
    }
}
