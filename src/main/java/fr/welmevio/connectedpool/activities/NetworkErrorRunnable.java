/*
 * Error callback for the program upload started by OutputSetupActivity: it shows the no-internet
 * popup over that activity and does not touch the stored device cache.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class NetworkErrorRunnable implements Runnable {

    final OutputSetupActivity activity;

    NetworkErrorRunnable(OutputSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(activity.mThisActivity, activity.getString(R.string.errorInternetNotAvailable));
    }
}
