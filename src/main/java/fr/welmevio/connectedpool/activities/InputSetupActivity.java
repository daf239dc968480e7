/*
 * Edits a clone, so the cache changes only after the cloud accepts the module. onValidate sends
 * the clone. Its success Runnable copies the updated-at time and the edited input into the cache,
 * then starts the device write. onProductEvent saves and reports once that write completes.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits one input ("inputIndex") of the device on a clone of its cache, as OutputSetupActivity does
 * for a program: Done sends the module to the cloud, copies the input into the cache, writes the
 * device, and closes once the device has it (ProductEvent 6).
 */
public class InputSetupActivity extends DeviceFormActivity {

    private Product localDeviceCacheCopy;
    private int inputIndex;
    private EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initForm(R.string.sensorsSetup, R.string.done)) {
            return;
        }
        // On recreation, the saved index wins over the extra; both default to input 0.
        inputIndex = savedInstanceState != null ? savedInstanceState.getInt("inputIndex", 0) : getIntent().getIntExtra("inputIndex", 0);
        // Because this is a clone, leaving without Done leaves the cache untouched.
        localDeviceCacheCopy = DataManager.getInstance().getDeviceCache(device).clone();
        Input input = localDeviceCacheCopy.inputsData.mInputs[inputIndex];

        ((TextView) findViewById(R.id.formInfoTextView)).setText(getString(R.string.type) + " : " + input.getType().toString());

        nameEditText = findViewById(R.id.formEditText);
        nameEditText.setVisibility(View.VISIBLE);
        nameEditText.setHint(R.string.name);
        nameEditText.setText(input.getName());
        mMaxLenghtInputFilter = 31;
        nameEditText.setFilters(new InputFilter[]{mNameInputFilter});
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("inputIndex", inputIndex);
    }

    /** An empty name keeps the previous one. */
    @Override
    protected void onValidate() {
        String name = nameEditText.getText().toString();
        if (!name.isEmpty()) {
            localDeviceCacheCopy.inputsData.mInputs[inputIndex].setName(name);
        }
        showBusy(true);
        Networking.updateIJCModule(localDeviceCacheCopy, new Runnable() {
            @Override
            public void run() {
                Product cache = DataManager.getInstance().getDeviceCache(device);
                // Only the updated-at time and the edited input are copied back; every other field
                // of the cache keeps its current value.
                cache.generalData.setUpdatedAt(localDeviceCacheCopy.generalData.getUpdatedAt());
                localDeviceCacheCopy.inputsData.mInputs[inputIndex].copyFieldsTo(cache.inputsData.mInputs[inputIndex]);
                // The device write starts only once the cloud has accepted the module.
                device.setupWrite();
            }
        }, mInternetErrorRunnable);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                // On a failed transmission the screen stays open, so Done can be tried again.
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                    break;
                case 6:
                    showBusy(false);
                    // The product is saved and reported only after the device confirmed the write;
                    // then the screen closes.
                    DataManager.getInstance().saveProduct(device);
                    Networking.IJCReportModuleDatasSent(device);
                    finish();
                    break;
            }
        }
    }
}
