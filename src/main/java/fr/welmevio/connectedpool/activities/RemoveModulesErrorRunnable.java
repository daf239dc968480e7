/*
 * Error callback for the module unlink: it shows the no-internet popup on the owning activity
 * without running updatePrograms, so no programs are sent.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

class RemoveModulesErrorRunnable implements Runnable {

    final RemoveModulesRunnable owner;

    RemoveModulesErrorRunnable(RemoveModulesRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        App.getInstance().getInfoManager().showPopupCross(owner.activity.mThisActivity, owner.activity.getString(R.string.errorInternetNotAvailable));
    }
}
