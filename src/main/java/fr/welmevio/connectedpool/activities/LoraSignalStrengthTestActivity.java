package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;

/**
 * Remote access of a radio device through its relay (generalData's parent serial number): shows
 * the relay and the quality of the device's radio link (Product.getLoraStatus); Validate keeps the
 * relay as the device's parent, on the phone and in the cloud. Extra "fromInstallation".
 */
public class LoraSignalStrengthTestActivity extends DeviceFormActivity {

    private TextView infoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initForm(R.string.remoteAccess, R.string.validate)) {
            return;
        }
        infoTextView = findViewById(R.id.formInfoTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (infoTextView != null) {
            infoTextView.setText(getString(R.string.radioLinkTo, device.generalData.getParentSN(), device.getLoraStatus().name()));
        }
    }

    @Override
    protected void onValidate() {
        DataManager.getInstance().saveProduct(device);
        showBusy(true);
        Networking.updateIJCModule(device, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                finish();
            }
        }, mInternetErrorRunnable);
    }
}
