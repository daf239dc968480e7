package fr.welmevio.connectedpool.activities;

import static fr.welmevio.connectedpool.activities.SetupTest.chosen;
import static fr.welmevio.connectedpool.activities.SetupTest.clickButton;
import static fr.welmevio.connectedpool.activities.SetupTest.clickRow;
import static fr.welmevio.connectedpool.activities.SetupTest.intent;
import static fr.welmevio.connectedpool.activities.SetupTest.next;
import static fr.welmevio.connectedpool.activities.SetupTest.nextIntent;
import static fr.welmevio.connectedpool.activities.SetupTest.rows;
import static fr.welmevio.connectedpool.activities.SetupTest.settle;
import static fr.welmevio.connectedpool.activities.SetupTest.start;
import static fr.welmevio.connectedpool.activities.SetupTest.steps;
import static fr.welmevio.connectedpool.activities.SetupTest.title;
import static fr.welmevio.connectedpool.activities.SetupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity.FeatureStep;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.stubs.devices.BleDeviceStandIn;
import fr.welmevio.connectedpool.stubs.devices.RelayStandIn;
import fr.welmevio.connectedpool.stubs.devices.WifiRelayStandIn;

/** The garden app: onboarding, equipment list with the robot row, watering and lighting tabs, lighting wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GardenTest {
    /**
     * Used only for tearDown; the other SetupTest helpers here are static.
     */
    private final SetupTest setup = new SetupTest();

    @Before
    public void setUp() {
        // commit writes synchronously, so the garden kind is stored before prepare signs in and
        // any screen starts.
        App.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("appKind", "garden").commit();
        SetupTest.prepare("garden@example.com", "garden1234");
    }

    @After
    public void tearDown() {
        setup.tearDown();
    }

    /** The rows of a list of account_custom_listitem / custom_listitem, by their title. */
    private static View row(Activity activity, View root, String title) {
        // Reads only the RecyclerView's laid-out children, unlike DeviceScreens.rows, so a title
        // is found only if its row was laid out; the class's tall screen size lets more rows fit.
        RecyclerView list = root.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.titleTextView);
            // Children without a title view are skipped, and titles must match exactly, unlike the
            // prefix match of DeviceScreens.row.
            if (text != null) {
                titles.add(text.getText().toString());
                if (text.getText().toString().equals(title)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Lists the titles seen so a failure shows what the list held.
        throw new AssertionError(title + " not in " + titles);
    }

    @Test
    public void onboardingAsksEachFeatureInTurnAndEndsOnTheMainScreen() {
        // Started with no garden extras, so the screen shows its opening description.
        ConnectedGardenOnboardingActivity intro = start(ConnectedGardenOnboardingActivity.class, intent(ConnectedGardenOnboardingActivity.class));
        assertEquals(intro.getString(R.string.gardenCreationDescription), title(intro));
        // The button creates a garden and opens the map with all four feature steps still to ask.
        clickButton(intro);
        Intent map = nextIntent(intro, MapActivity.class);
        assertEquals(Arrays.asList(FeatureStep.garden, FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting),
                map.getParcelableArrayListExtra("featureSteps"));
        // The garden named in the map's intent must already exist in DataManager.
        assertNotNull(DataManager.getInstance().getConnectedGarden(map.getStringExtra("connectedGarden")));

        // Stands for the return from the installation: garden g1 with the pool, watering and
        // lighting steps left.
        Intent after = intent(ConnectedGardenOnboardingActivity.class).putExtra("connectedGarden", "g1")
                .putExtra("fromInstallation", true).putExtra("featureSteps", steps(FeatureStep.pool, FeatureStep.watering, FeatureStep.lighting));
        ConnectedGardenOnboardingActivity onboarding = start(ConnectedGardenOnboardingActivity.class, after);
        assertEquals(intro.getString(R.string.doYouWantToConfigureAConnectedPool), title(onboarding));
        // Answering no moves the same screen to the next question, with no new activity opened.
        clickRow(onboarding, intro.getString(R.string.no));
        assertEquals(intro.getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), title(onboarding));
        clickRow(onboarding, intro.getString(R.string.yes));

        // Answering yes to watering opens the setup screen for watering equipment.
        StartSetupActivity watering = next(onboarding, StartSetupActivity.class);
        assertEquals(intro.getString(R.string.addRelay), title(watering));
        clickRow(watering, intro.getString(R.string.no));
        assertEquals(intro.getString(R.string.chooseModule), title(watering));
        // Expected rows are the display names of the watering categories, in the order
        // getWateringCategories gives them.
        List<String> categories = new ArrayList<>();
        for (Product.ProductCategory category : Product.getWateringCategories()) {
            categories.add(category.getDisplayName());
        }
        assertEquals(categories, rows(watering));
        TextView finished = watering.findViewById(R.id.optionTextView);
        assertEquals(intro.getString(R.string.finished), finished.getText().toString());
        // The finished option ends the watering step and opens the lighting question.
        finished.performClick();

        ConnectedGardenOnboardingActivity lighting = next(watering, ConnectedGardenOnboardingActivity.class);
        assertEquals(intro.getString(R.string.doYouHaveAnyLightingEquipmentToConfigure), title(lighting));
        clickRow(lighting, intro.getString(R.string.no));
        // Answering no to lighting opens the main screen with FLAG_ACTIVITY_CLEAR_TASK set, which
        // clears the onboarding task.
        assertTrue((nextIntent(lighting, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theEquipmentListOpensEachDeviceAndOffersTheRobot() {
        // Garden g1 with pool p3; the same intent is used again after the robot is added.
        Intent intent = intent(ConnectedGardenEquipmentActivity.class).putExtra("connectedGarden", "g1").putExtra("connectedPool", "p3");
        ConnectedGardenEquipmentActivity equipment = start(ConnectedGardenEquipmentActivity.class, intent);
        View root = equipment.findViewById(android.R.id.content);
        row(equipment, root, equipment.getString(R.string.addARelay));
        row(equipment, root, "Garden lights");
        row(equipment, root, "Watering").performClick();
        // The watering row opens the information screen for that device's serial number.
        assertEquals("26A1B2C3D4E5F901", nextIntent(equipment, ControllerInformationActivity.class).getStringExtra("deviceSerialNumber"));
        row(equipment, root, equipment.getString(R.string.addASweelerRobot)).performClick();
        // The robot row opens the Bluetooth help screen with the single type 253 in its type list.
        assertEquals(Arrays.asList(253), nextIntent(equipment, HelpBlActivity.class).getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        // the robot, once added to the pool
        Product robot = DataManager.getInstance().createProductWithManufacturerType(253, 2);
        // The robot must be both in the device list and in pool p3 before the equipment screen is
        // started again.
        robot.manufacturerData.setSN("FD00020100AABBCCDDEEFF0001");
        DataManager.getInstance().addProductToDevicesList(robot);
        DataManager.getInstance().getConnectedPool("p3").addDevice(robot);
        ConnectedGardenEquipmentActivity again = start(ConnectedGardenEquipmentActivity.class, intent);
        // With the robot in the pool, its row opens the information screen for the robot's serial
        // number.
        row(again, again.findViewById(android.R.id.content), again.getString(R.string.mySweelerRobot)).performClick();
        assertEquals(robot.manufacturerData.getSN(), nextIntent(again, ControllerInformationActivity.class).getStringExtra("deviceSerialNumber"));
    }

    @Test
    public void deletingAGardenDeviceUnpairsItThroughTheGardenRelay() throws Exception {
        WifiRelayStandIn relayStandIn = new WifiRelayStandIn("0100000A1B2C3D0001", "Relais").start();
        relayStandIn.devices.add("47A1B2C3D4E5FA01");
        Product relay = DataManager.getInstance().createProductWithManufacturerType(1);
        relay.manufacturerData.setSN(relayStandIn.sn);
        relay.communicationData.setByNet(true);
        relay.communicationData.setIPAddress(relayStandIn.address());
        relay.communicationData.setOnline();
        DataManager.getInstance().addProductToDevicesList(relay);
        DataManager.getInstance().getConnectedGarden("g1").getProductsSerialNumbers().add(relayStandIn.sn);
        // Information screen on the garden's lighting device, identified by serial number with the
        // garden extra.
        ControllerInformationActivity screen = start(ControllerInformationActivity.class, intent(ControllerInformationActivity.class)
                .putExtra("connectedGarden", "g1").putExtra("deviceSerialNumber", "47A1B2C3D4E5FA01"));
        DeviceScreens.click(DeviceScreens.row(screen, screen.getString(R.string.deleteTheDevice)));
        DeviceScreens.confirm();
        waitFor(screen::isFinishing);
        relayStandIn.stop();
        assertTrue(relayStandIn.devices.isEmpty());
    }

    @Test
    public void theWateringAndLightingTabsListTheGardenDevicesAndOpenThem() {
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        // The main screen loads its garden and first fragment in the background, so both are
        // awaited before switching tabs.
        waitFor(() -> main.connectedGarden != null && main.fragment != null);
        main.bottomNavigationView.setSelectedItemId(R.id.item_watering);
        // settle lets the tab's fragment transaction run before the fragment is inspected.
        settle();
        assertTrue(main.fragment instanceof ConnectedGardenWateringDevicesFragment);
        row(main, main.fragment.getView(), "Watering").performClick();
        Intent opened = nextIntent(main, ControllerInformationActivity.class);
        assertEquals("26A1B2C3D4E5F901", opened.getStringExtra("deviceSerialNumber"));
        // The opened screen must also carry garden g1, which the garden tabs add to the intent.
        assertEquals("g1", opened.getStringExtra("connectedGarden"));
        main.fragment.getView().findViewById(R.id.FAB).performClick();
        // The watering tab's button opens the help screen limited to the watering types, in the
        // order getWateringTypes gives.
        assertEquals(Product.getWateringTypes(), nextIntent(main, HelpBlActivity.class).getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));

        main.bottomNavigationView.setSelectedItemId(R.id.item_lighting);
        settle();
        assertTrue(main.fragment instanceof ConnectedGardenLightingDevicesFragment);
        row(main, main.fragment.getView(), "Garden lights").performClick();
        assertEquals("47A1B2C3D4E5FA01", nextIntent(main, ControllerInformationActivity.class).getStringExtra("deviceSerialNumber"));
    }

    /** A relay added from the equipment list joins the garden's pool, where the lighting wizard pairs the O'Pilot. */
    @Test
    public void aRelayFromTheEquipmentListThenAnOPilotFromTheLightingTabPairAndTakeTheWizardsLines() {
        RelayStandIn relayStandIn = new RelayStandIn("00:11:22:33:44:41", "Relay");
        BleDeviceStandIn lightsStandIn = new BleDeviceStandIn(71, "4261000%d-9013-4E6A-A7B7-CD39A3ECEF7C", "00:11:22:33:44:42", "Lights") {
        };
        lightsStandIn.paired = false;
        // My equipment tapped once the garden shows, before its pool is picked; the pool comes while the list opens
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class));
        SetupTest.controllers.add(controller);
        MainActivity main = controller.setup().get();
        waitFor(() -> main.connectedGarden != null && main.fragment != null);
        main.bottomNavigationView.setSelectedItemId(R.id.item_settings);
        // Attaches the settings fragment at once instead of waiting for the looper.
        main.getSupportFragmentManager().executePendingTransactions();
        View screen = main.getWindow().getDecorView();
        // Measures and lays out the whole window at 1080 by 3600 pixels so the settings list
        // creates the child rows that the local row lookup reads.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 3600);
        row(main, main.fragment.getView(), main.getString(R.string.myEquipment)).performClick();
        // The pool arrives only while the list opens, so it is awaited before following the opened
        // intent.
        waitFor(() -> main.connectedPool != null);
        ConnectedGardenEquipmentActivity equipment = next(main, ConnectedGardenEquipmentActivity.class);
        row(equipment, equipment.findViewById(android.R.id.content), equipment.getString(R.string.addARelay)).performClick();
        StartSetupActivity relaySetup = chosen(next(equipment, HelpBlActivity.class), relayStandIn, StartSetupActivity.class);
        clickButton(relaySetup);
        StepByStepBatchControllerPairingActivity pairing = next(relaySetup, StepByStepBatchControllerPairingActivity.class);
        clickButton(pairing);
        // Pairing finishes its screen when done, and the next setup screen confirms the relay was
        // added.
        waitFor(pairing::isFinishing);
        StartSetupActivity relayAdded = next(pairing, StartSetupActivity.class);
        clickButton(relayAdded);
        waitFor(relayAdded::isFinishing);

        main.bottomNavigationView.setSelectedItemId(R.id.item_lighting);
        settle();
        main.fragment.getView().findViewById(R.id.FAB).performClick();
        StepByStepLightingControllerSetupActivity wizard = chosen(next(main, HelpBlActivity.class), lightsStandIn, StepByStepLightingControllerSetupActivity.class);
        clickRow(wizard, wizard.getString(R.string.yes));
        clickButton(wizard);
        // Waits for pairing to end on the question for auxiliary output 1.
        waitFor(() -> title(wizard).equals(wizard.getString(R.string.whatTypeOfAuxiliaryDidYouConnectToTheOutputAuxN, 1)));
        // One type per output line, in line order; each row tap answers the current question and
        // moves to the next output.
        PoolProgramming.PoolProgram.PoolProgramType[] chosen = {PoolProgramming.PoolProgram.PoolProgramType.lighting,
                PoolProgramming.PoolProgram.PoolProgramType.heatPump, PoolProgramming.PoolProgram.PoolProgramType.poolTreatment,
                PoolProgramming.PoolProgram.PoolProgramType.poolPump};
        for (PoolProgramming.PoolProgram.PoolProgramType type : chosen) {
            clickRow(wizard, type.getDefaultName());
        }
        clickButton(wizard);
        waitFor(() -> title(wizard).equals(wizard.getString(R.string.testSucceeded)));
        assertTrue(lightsStandIn.paired);
        clickButton(wizard);

        // its setup writes the lines to the O'Pilot, which a new read gives back
        StartSetupActivity lightsSetup = next(wizard, StartSetupActivity.class);
        clickButton(lightsSetup);
        waitFor(() -> lightsStandIn.programs.length() > 0);
        Product lights = wizard.device;
        // A fresh LightingData keeps earlier values from passing the check, so the wait ends only
        // once the read brings back the last chosen type.
        lights.lightingData = new LightingData();
        lights.setupRead();
        waitFor(() -> lights.lightingData.mLines[3].poolAuxiliaryType == chosen[3]);
        for (int i = 0; i < chosen.length; i++) {
            assertEquals(chosen[i].name(), lightsStandIn.programs.optJSONObject(i).optString("poolAuxiliaryType"));
            assertEquals(chosen[i], lights.lightingData.mLines[i].poolAuxiliaryType);
        }
    }
}
