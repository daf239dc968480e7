package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Failure callback: shows the no-internet popup on the owning activity's screen.
 */
class ControllerSetupActivity$10$2 implements Runnable {
    final ControllerSetupActivity$10 parent;

    ControllerSetupActivity$10$2(ControllerSetupActivity$10 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(this.parent.activity.mThisActivity, this.parent.activity.getString(R.string.errorInternetNotAvailable));
    }
}
