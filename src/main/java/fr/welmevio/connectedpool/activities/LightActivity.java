package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;

/** The pool's lighting controller ("deviceSerialNumber"). */
public class LightActivity extends PoolDeviceActivity {

    @Override
    protected int getTitleId() {
        return R.string.oPilot;
    }

    @Override
    protected String getInfo() {
        return device.generalData.getName() + "\n" + device.manufacturerData.getSN() + "\n" + onlineState();
    }
}
