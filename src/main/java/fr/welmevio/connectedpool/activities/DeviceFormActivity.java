package fr.welmevio.connectedpool.activities;

import android.view.View;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Form about one device on the device_form_activity layout (input setup, network settings, LoRa
 * test, calibration, wintering): the toolbar with the form's title and its option button, which
 * validates the form.
 */
public abstract class DeviceFormActivity extends WFBLActivity {

    /** The cloud did not take the form: the busy state ends and the user is told. */
    protected final Runnable mInternetErrorRunnable = new Runnable() {
        @Override
        public void run() {
            showBusy(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
        }
    };

    /** Lays the form out; without its device the screen closes and false is returned. */
    protected boolean initForm(int titleId, int optionTextId) {
        setContentView(R.layout.device_form_activity);
        if (device == null) {
            finish();
            return false;
        }
        initToolbar(getString(titleId));
        TextView optionTextView = findViewById(R.id.optionTextView);
        optionTextView.setText(optionTextId);
        optionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });
        return true;
    }

    /** The option button. */
    protected abstract void onValidate();
}
