package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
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
public class LoraSignalStrengthTestActivity extends WFBLActivity {

    private TextView infoTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_form_activity);
        if (device == null) {
            finish();
            return;
        }
        initToolbar(getString(R.string.remoteAccess));
        infoTextView = findViewById(R.id.formInfoTextView);

        TextView doneTextView = findViewById(R.id.optionTextView);
        doneTextView.setText(R.string.validate);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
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

    private void onValidate() {
        DataManager.getInstance().saveProduct(device);
        showBusy(true);
        Networking.updateIJCModule(device, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }
}
