/*
 * Error side of the module-linking request, handed to Networking.addLinkedModules by
 * AddLinkedModulesRunnable together with its success callback.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Failure callback: shows the no-internet popup on the owning activity's screen.
 */
class AddLinkedModulesErrorRunnable implements Runnable {
    final AddLinkedModulesRunnable parent;

    AddLinkedModulesErrorRunnable(AddLinkedModulesRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // The host screen and the message both come from the parent's activity field.
        App.getInstance().getInfoManager().showPopupCross(this.parent.activity.mThisActivity, this.parent.activity.getString(R.string.errorInternetNotAvailable));
    }
}
