/*
 * Shows the lighting controller's state and turns it on or off from a switch. getInfo builds the
 * text through PoolDeviceActivity's line and onlineState helpers, and updateUI sets the switch
 * from isOn after each resume and after each product event handled here. A click sends the ON or
 * OFF command and shows the busy indicator. The indicator stays until a product event of type 1 or
 * 6 arrives for this device, and type 1 also shows the transmission-failure popup.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;
import android.widget.CompoundButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.App;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pool's lighting controller ("deviceSerialNumber"): its state, on while one of its lines is
 * on, and a switch that turns it on or off with a manual command ({"command":"ON"} or "OFF").
 */
public class LightActivity extends PoolDeviceActivity {

    /**
     * Assigned in initGUID, which PoolDeviceActivity.onCreate skips when there is no device, so it
     * can still be null when updateUI runs.
     */
    private CompoundButton lightSwitch;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_light;
    }

    @Override
    protected int getTitleId() {
        return R.string.oPilot;
    }

    @Override
    protected String getInfo() {
        return device.generalData.getName() + "\n" + device.manufacturerData.getSN() + "\n"
                + line(R.string.lighting, getString(isOn() ? R.string.on : R.string.off)) + onlineState();
    }

    @Override
    protected void initGUID() {
        super.initGUID();
        lightSwitch = findViewById(R.id.lightSwitch);
        lightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject command = new JSONObject();
                try {
                    // CompoundButton toggles itself before the click listener runs, so isChecked
                    // already holds the state the user asked for.
                    command.put("command", lightSwitch.isChecked() ? "ON" : "OFF");
                } catch (JSONException e) {
                    return;
                }
                // Only onProductEvent clears the busy indicator, on event type 1 or 6 for this
                // device.
                showBusy(true);
                device.sendManualCommand(command);
            }
        });
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (lightSwitch != null) {
            lightSwitch.setChecked(isOn());
        }
    }

    /**
     * True as soon as any line index has status 1; with no lines it returns false. Example:
     * statuses 0 and 1 give true at index 1.
     */
    private boolean isOn() {
        for (int i = 0; i < device.lightingData.mLines.length; i++) {
            if (device.lightingStatusData.getState(i) == 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Events that arrive while the screen is paused, or that concern another product, are
        // ignored.
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                    // Resets the switch to the device's current state, which undoes the user's
                    // toggle after a failed send.
                    updateUI();
                    break;
                case 6:
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }
}
