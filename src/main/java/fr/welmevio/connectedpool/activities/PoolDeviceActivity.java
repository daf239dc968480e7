package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;

/**
 * Screen of one pool device (electrolyzer, pH regulation, robot, light): a toolbar with the
 * screen's title and back arrow, and the device's state as lines of text, redrawn on each resume,
 * above the controls of the screen's own layout (robot, light).
 */
public abstract class PoolDeviceActivity extends WFBLActivity {

    private TextView infoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Without its device the screen has nothing to show.
        if (device == null) {
            finish();
            return;
        }
        initGUID();
    }

    @Override
    protected void initGUID() {
        initToolbar(getString(getTitleId()));
        infoTextView = findViewById(R.id.poolDeviceInfoTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (infoTextView != null) {
            infoTextView.setText(getInfo());
        }
    }

    protected String line(int labelId, String value) {
        return getString(labelId) + " : " + value + "\n";
    }

    protected String yesNo(boolean value) {
        return getString(value ? R.string.pool_yes : R.string.pool_no);
    }

    /** Online as the cloud says, or reached over Bluetooth once the scan has seen it (as the device screens count it). */
    protected String onlineState() {
        boolean byBluetooth = device.communicationData.isByBluetooth() && device.communicationData.getBluetoothDevice() != null;
        return getString(device.communicationData.isOnline() || byBluetooth ? R.string.pool_online : R.string.pool_offline);
    }

    /** The screen's layout: a toolbar and poolDeviceInfoTextView, with the screen's own controls. */
    protected int getLayoutId() {
        return R.layout.activity_pool_device;
    }

    protected abstract int getTitleId();

    protected abstract String getInfo();
}
