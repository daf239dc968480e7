/*
 * Checks that the Bluetooth help screen, given a list of device types, lists only the matching
 * device advertising nearby. When that row is tapped, the screen must open the controller setup
 * for it and close itself with RESULT_OK. Two devices advertise from the test thread while the
 * main looper is drained, so that scan results reach the list.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static fr.welmevio.connectedpool.fragments.PoolScreens.bluetoothOn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.fragments.AccountFragmentTest;
import fr.welmevio.connectedpool.stubs.devices.PoolControllerStandIn;
import fr.welmevio.connectedpool.stubs.devices.PoolSensorStandIn;

/** The help to add a device: lists the nearby devices of the asked types and opens the chosen one's setup. */
@RunWith(RobolectricTestRunner.class)
public class HelpBlActivityTest {

    @Test
    public void aNearbyDeviceOfTheAskedTypesOpensItsSetup() throws Exception {
        App app = App.getInstance();
        bluetoothOn();
        PoolControllerStandIn controller = new PoolControllerStandIn("00:11:22:33:44:55", "PC-Piscine");
        PoolSensorStandIn sensor = new PoolSensorStandIn("00:11:22:33:44:66", "MAS-Piscine");

        // Types 21 and 48 form the filter, and fromInstallation must be carried on to the setup
        // screen, as checked at the end.
        Intent intent = new Intent(app, HelpBlActivity.class)
                .putIntegerArrayListExtra(HelpBlActivity.TYPES_KEY, new ArrayList<>(Arrays.asList(21, 48)))
                .putExtra("fromInstallation", true);
        HelpBlActivity help = Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();
        RecyclerView list = help.findViewById(R.id.recyclerView);
        // the scan runs on its own thread: advertise until the controller is listed
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            // The loop runs at most 100 rounds of 20 ms, about two seconds. Each round advertises
            // both devices again and idles the main looper, so that results posted there are bound
            // to the adapter.
            Thread.sleep(20);
            controller.advertise(-50);
            sensor.advertise(-60);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the controller may be listed. The sensor advertised too, so a count of 2 would mean
        // it was not filtered out.
        assertEquals(1, list.getAdapter().getItemCount());

        AccountFragmentTest.row(list, "PC-Piscine").performClick();
        Intent setup = shadowOf(help).getNextStartedActivity();
        assertEquals(StepByStepControllerSetupActivity.class.getName(), setup.getComponent().getClassName());
        // The setup screen receives the device's serial number, not its name.
        assertEquals(controller.sn, setup.getStringExtra("deviceSerialNumber"));
        assertTrue(setup.getBooleanExtra("fromInstallation", false));
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }
}
