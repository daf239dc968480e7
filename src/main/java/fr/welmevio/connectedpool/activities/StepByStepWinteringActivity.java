package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Puts the device into wintering, the counterpart of StepByStepBackIntoOperationActivity: once the
 * user confirms, the cloud keeps the module as wintered, then the device is, and the screen closes.
 */
public class StepByStepWinteringActivity extends DeviceFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initForm(R.string.wintering, R.string.validate)) {
            return;
        }
        ((TextView) findViewById(R.id.formInfoTextView)).setText(R.string.winterMyDevice);
    }

    @Override
    protected void onValidate() {
        final Product copy = device.clone();
        copy.generalData.setWintered(true);
        showBusy(true);
        Networking.updateIJCModule(copy, new Runnable() {
            @Override
            public void run() {
                device.generalData.setWintered(true);
                device.generalData.setUpdatedAt(copy.generalData.getUpdatedAt());
                DataManager.getInstance().saveProduct(device);
                showBusy(false);
                finish();
            }
        }, mInternetErrorRunnable);
    }
}
