/*
 * Bluetooth prompt screen with two buttons; each one sets a result and closes at once, so the
 * caller gets the outcome in onActivityResult.
 */
package fr.welmevio.connectedpool.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;

import fr.welmevio.connectedpool.R;

/**
 * Asks the user to switch Bluetooth on (started for result 4141): "switch on" turns the adapter
 * on and answers RESULT_OK, cancel answers RESULT_CANCELED.
 */
public class AskBleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_ble);

        findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // An adapter that is already on counts as success. Otherwise the answer of
                // enable() decides, and a phone without an adapter gives RESULT_CANCELED. enable()
                // only starts switching on, so RESULT_OK means the request was accepted.
                boolean enabled = adapter != null && (adapter.isEnabled() || adapter.enable());
                setResult(enabled ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
