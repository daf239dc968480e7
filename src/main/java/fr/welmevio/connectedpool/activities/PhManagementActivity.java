package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pH regulation of the pool-tech module ("deviceSerialNumber"), whose output 1 carries the pH
 * regulation's data, with the filtration pump program of the controller ("pumpDeviceSerialNumber").
 */
public class PhManagementActivity extends PoolDeviceActivity {

    @Override
    protected int getTitleId() {
        return R.string.phRegulation;
    }

    @Override
    protected String getInfo() {
        StringBuilder info = new StringBuilder();
        JSONObject data = device.outputs.size() > 1 ? device.outputs.get(1).getIpxDataJSON() : null;
        if (data != null) {
            int regulation = data.optInt("phRegulation", -1);
            info.append(line(R.string.phRegulation, regulation == 0 ? getString(R.string.off) : getString(R.string.on)));
            JSONArray alarms = data.optJSONArray("stateAlarms");
            info.append(line(R.string.pool_alarms, String.valueOf(alarms == null ? 0 : alarms.length())));
        }
        info.append(ElectrolyzerActivity.pumpLine(this, getIntent().getStringExtra("pumpDeviceSerialNumber")));
        return info.toString();
    }
}
