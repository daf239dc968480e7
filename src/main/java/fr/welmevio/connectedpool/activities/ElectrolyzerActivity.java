/*
 * Extends the pool-device screen with the electrolyzer's state. getInfo builds the text from
 * output 0's JSON and the pump line, and initGUID makes that text open the alarm list. pumpLine is
 * static and works through the screen it is given.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.view.View;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Electrolyzer of the pool-tech module ("deviceSerialNumber"), whose output 0 carries the
 * electrolyzer's data, with the filtration pump program of the controller
 * ("pumpDeviceSerialNumber").
 */
public class ElectrolyzerActivity extends PoolDeviceActivity {

    @Override
    protected int getTitleId() {
        return R.string.electrolyzer;
    }

    @Override
    protected String getInfo() {
        StringBuilder info = new StringBuilder();
        JSONObject data = device.outputs.size() > 0 ? device.outputs.get(0).getIpxDataJSON() : null;
        if (data != null) {
            // A missing prodRegulation reads as -1 and shows as on; 0 shows as off. Any other
            // value shows as a percentage, so 60 gives "60 %".
            int production = data.optInt("prodRegulation", -1);
            info.append(line(R.string.pool_productionRegulation, production == 0 ? getString(R.string.off) : production == -1 ? getString(R.string.on) : production + " %"));
            info.append(line(R.string.pool_wintered, yesNo(data.optBoolean("isWintered"))));
            JSONArray alarms = data.optJSONArray("stateAlarms");
            // Only the number of alarms is shown; a missing array counts as 0.
            info.append(line(R.string.pool_alarms, String.valueOf(alarms == null ? 0 : alarms.length())));
        }
        // Added even without output data; it adds nothing when no pump program is found.
        info.append(pumpLine(this, getIntent().getStringExtra("pumpDeviceSerialNumber")));
        return info.toString();
    }

    /** A tap on the state opens the list of the electrolyzer's alarms, when it has some. */
    @Override
    protected void initGUID() {
        super.initGUID();
        findViewById(R.id.poolDeviceInfoTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is read again at tap time, so the list shows the latest alarms; with no
                // alarms, the tap does nothing.
                JSONObject data = device.outputs.size() > 0 ? device.outputs.get(0).getIpxDataJSON() : null;
                JSONArray alarms = data == null ? null : data.optJSONArray("stateAlarms");
                if (alarms != null && alarms.length() > 0) {
                    Intent intent = new Intent(mThisActivity, ElectrolyzerAlarmsActivity.class);
                    // The alarms are passed on as the JSON array's text.
                    intent.putExtra("alarms", alarms.toString());
                    startActivity(intent);
                }
            }
        });
    }

    /** State of the last filtration pump program of the controller, empty when there is none. */
    static String pumpLine(PoolDeviceActivity screen, String pumpSerialNumber) {
        Product pump = pumpSerialNumber == null ? null : DataManager.getInstance().getDevice(pumpSerialNumber);
        PoolProgramming.PoolProgram pumpProgram = null;
        if (pump != null && pump.poolProgramming != null) {
            // When the controller has several poolPump programs, the last one wins.
            for (PoolProgramming.PoolProgram program : pump.poolProgramming.mPrograms) {
                if (program.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                    pumpProgram = program;
                }
            }
        }
        if (pumpProgram == null) {
            return "";
        }
        boolean inactive = pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive;
        return screen.line(R.string.pool_filtrationPump, screen.getString(inactive ? R.string.inactive : R.string.active));
    }
}
