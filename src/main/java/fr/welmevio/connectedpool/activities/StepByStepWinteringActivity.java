package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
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
public class StepByStepWinteringActivity extends WFBLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_form_activity);
        if (device == null) {
            finish();
            return;
        }
        initToolbar(getString(R.string.wintering));
        ((TextView) findViewById(R.id.formInfoTextView)).setText(R.string.winterMyDevice);

        TextView doneTextView = findViewById(R.id.optionTextView);
        doneTextView.setText(R.string.validate);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
    }

    private void onValidate() {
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
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }
}
