package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.stubs.devices.DfuTargetStandIn;

/** Bluetooth screens of the start: the firmware update and the request to switch Bluetooth on. */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest {

    @Test
    public void theChosenFirmwareIsSentToTheDeviceInDfuMode() throws Exception {
        DfuTargetStandIn target = new DfuTargetStandIn(21, "C0:DF:00:00:00:21", "DFU-MPC");
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        Bundle custom = new Bundle();
        custom.putString("path", file.getPath());
        Intent intent = new Intent(App.getInstance(), BleDfuActivity.class).putExtra("dfu", "C0:DF:00:00:00:21").putExtra("custom", custom);

        BleDfuActivity dfu = Robolectric.buildActivity(BleDfuActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (target.firmware == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertArrayEquals(image, target.firmware);
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        assertFalse(App.getInstance().ongoingDFU);
    }

    @Test
    public void askBleSwitchesBluetoothOnOrAnswersCancel() {
        BluetoothAdapter.getDefaultAdapter().disable();
        AskBleActivity ask = Robolectric.buildActivity(AskBleActivity.class).setup().get();
        ask.findViewById(R.id.activateButton).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertTrue(ask.isFinishing());

        AskBleActivity refused = Robolectric.buildActivity(AskBleActivity.class).setup().get();
        refused.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }
}
