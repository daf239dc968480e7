/*
 * Handles a tap on the pool section's robot row when a robot controller exists. It opens
 * ControllerInformationActivity for that controller's serial number with a slide transition.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;

class SweelerRobotInfoClickListener implements View.OnClickListener {
    final ConnectedGardenEquipmentActivity.EquipmentSection section;

    SweelerRobotInfoClickListener(ConnectedGardenEquipmentActivity.EquipmentSection section) {
        this.section = section;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(section.activity, ControllerInformationActivity.class);
        // The controller is looked up again at tap time instead of being kept from the moment the
        // row was bound.
        intent.putExtra("deviceSerialNumber", section.activity.connectedPool.getSweelerRobotController().manufacturerData.getSN());
        section.activity.startActivity(intent);
        section.activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
