/*
 * Handles a tap on the pool section's add-robot row. It appends type 253 to the row's type list,
 * opens HelpBlActivity for a result under request code 4846 and slides the screens.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;

import java.util.ArrayList;
import java.util.Arrays;

class AddSweelerRobotClickListener implements View.OnClickListener {
    final ConnectedGardenEquipmentActivity.EquipmentSection section;
    final ArrayList types;

    AddSweelerRobotClickListener(ConnectedGardenEquipmentActivity.EquipmentSection section, ArrayList types) {
        this.section = section;
        this.types = types;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(section.activity, HelpBlActivity.class);
        // types is the same list the bound row created, not a copy.
        types.addAll(Arrays.asList(253));
        intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", types);

        section.activity.startActivityForResult(intent, 4846);
        section.activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
