package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calibrates the input "inputIndex" (1, the pH, by default) of the device: with the probe in the
 * calibration solution, the user types the solution's value; the device takes it as its reading
 * ({"index", "raw"} through Product.calibrate). Once the device has it (ProductEvent 6) the input's
 * calibration date is set and, with "backIntoOperation", the device leaves its wintering; the
 * module is then sent to the cloud and the screen closes.
 */
public class SensorCalibrationActivity extends DeviceFormActivity {

    private int inputIndex;
    private boolean backIntoOperation;
    private EditText referenceEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputIndex = getIntent().getIntExtra("inputIndex", 1);
        backIntoOperation = getIntent().getBooleanExtra("backIntoOperation", false);
        if (!initForm(R.string.calibrate, R.string.calibrate)) {
            return;
        }
        if (inputIndex >= device.inputsData.mInputs.length) {
            finish();
            return;
        }

        Input input = device.inputsData.mInputs[inputIndex];
        // The input's unit; pH has no symbol, so its sensor's name stands instead.
        String unit = input.getUnitType().toString();
        if (unit.isEmpty()) {
            unit = input.getType().toString();
        }
        ((TextView) findViewById(R.id.formInfoTextView)).setText(getString(R.string.calibrationSolutionValue, unit));
        referenceEditText = findViewById(R.id.formEditText);
        referenceEditText.setVisibility(View.VISIBLE);
        referenceEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    protected void onValidate() {
        double reference;
        try {
            reference = Double.parseDouble(referenceEditText.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            referenceEditText.setError(getString(R.string.errorRequiredField));
            return;
        }
        JSONObject calibration = new JSONObject();
        try {
            calibration.put("index", inputIndex);
            calibration.put("raw", device.inputsData.mInputs[inputIndex].calculateRawValue(reference));
        } catch (JSONException e) {
            return;
        }
        showBusy(true);
        device.calibrate(calibration);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                    break;
                case 6:
                    String now = WFBLUtils.getTimeRepresentation();
                    device.inputsData.mInputs[inputIndex].setLastCalibratedAt(now);
                    DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex].setLastCalibratedAt(now);
                    if (backIntoOperation) {
                        device.generalData.setWintered(false);
                    }
                    DataManager.getInstance().saveProduct(device);
                    Networking.updateIJCModule(device);
                    showBusy(false);
                    finish();
                    break;
            }
        }
    }
}
