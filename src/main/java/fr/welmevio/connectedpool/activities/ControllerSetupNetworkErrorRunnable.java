/*
 * Failure callback for ControllerSetupActivity's network requests. It holds the activity directly,
 * while the linking callbacks reach it through their parent Runnable.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Failure callback: shows the no-internet popup on the owning activity's screen.
 */
class ControllerSetupNetworkErrorRunnable implements Runnable {
    final ControllerSetupActivity activity;

    ControllerSetupNetworkErrorRunnable(ControllerSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(this.activity.mThisActivity, this.activity.getString(R.string.errorInternetNotAvailable));
    }
}
