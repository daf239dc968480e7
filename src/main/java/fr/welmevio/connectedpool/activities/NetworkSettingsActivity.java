/*
 * Edits a relay's server connection flag and server address. After DeviceFormActivity.initForm
 * succeeds, the fields are filled from the device's generalData. onValidate puts the new values on
 * a clone and passes it to writeNetworkConfiguration. The busy indicator then stays until a
 * product event for this device: type 1 shows the failure popup and keeps the form open for
 * another try, and type 11 closes the screen.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Network settings of a relay: whether it reaches the server, and the server's address. Done
 * writes them into the relay (writeNetworkConfiguration) and closes once the relay has taken them
 * (ProductEvent 11). Extra "fromInstallation" (false from the device screens).
 */
public class NetworkSettingsActivity extends DeviceFormActivity {

    private Switch serverSwitch;
    private EditText addressEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When initForm returns false, none of this screen's views are set up.
        if (!initForm(R.string.networkSettings, R.string.done)) {
            return;
        }
        ((TextView) findViewById(R.id.formInfoTextView)).setText(device.generalData.getName());

        serverSwitch = findViewById(R.id.formSwitch);
        serverSwitch.setVisibility(View.VISIBLE);
        serverSwitch.setText(R.string.serverConnection);
        // Only a stored value of 1 checks the switch; any other value leaves it off.
        serverSwitch.setChecked(device.generalData.getWebSrv() == 1);
        addressEditText = findViewById(R.id.formEditText);
        addressEditText.setVisibility(View.VISIBLE);
        addressEditText.setHint(R.string.serverAddress);
        addressEditText.setText(device.generalData.getWebURL());
    }

    @Override
    protected void onValidate() {
        // The new values are set on the object that device.clone() returns, and that object is
        // what writeNetworkConfiguration receives; nothing here is set on device itself.
        Product settings = device.clone();
        settings.generalData.setWebSrv(serverSwitch.isChecked() ? 1 : 0);
        // The address is trimmed, and an empty address is passed on as it is.
        settings.generalData.setWebURL(addressEditText.getText().toString().trim());
        showBusy(true);
        device.writeNetworkConfiguration(settings);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                // The busy indicator is cleared but the screen stays open, so the same values can
                // be sent again.
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                    break;
                case 11:
                    showBusy(false);
                    finish();
                    break;
            }
        }
    }
}
