package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;

/** The pool's Sweeler robot controller (the device handed over by the screen that opens it). */
public class SweelerRobotActivity extends PoolDeviceActivity {

    @Override
    protected int getTitleId() {
        return R.string.sweelerRobot;
    }

    @Override
    protected String getInfo() {
        return device.generalData.getName() + "\n" + device.manufacturerData.getSN() + "\n" + onlineState();
    }
}
