/*
 * Pairs one relay with the radio modules of the garden and the pool over Bluetooth, from a
 * one-button screen on the shared setup layout. Its two carried values come from saved state or
 * from the starting intent and are handed on untouched to the next screen. A tap gathers the
 * serial numbers, each once, and sends them in one association command through the inherited
 * device. The result comes back later as a ProductEvent on the main thread: a confirmed pairing
 * moves on in a new task, while a refused one or a type 1 event keeps the user here with a retry
 * label.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pairs the new relay (deviceSerialNumber) with the radio modules that the garden and the pool
 * already hold, in one association command sent to the relay over Bluetooth; once paired, setup
 * goes on in StartSetupActivity with "batchPairingDone", which skips the LED check.
 */
public class StepByStepBatchControllerPairingActivity extends WFBLActivity {
    private TextView titleTextView;
    private Button button;
    /**
     * Only carried along: read when the screen opens or is recreated and passed unchanged to
     * StartSetupActivity.
     */
    private Boolean fromInstallation = false;
    /**
     * Stays null when the screen was started without extras, and is then forwarded as null.
     */
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_setup);

        // Saved state takes priority over the intent, so a screen recreated after rotation or
        // process death gets back what onSaveInstanceState stored.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras != null) {
            fromInstallation = extras.getBoolean("fromInstallation", false);
            featureSteps = extras.getParcelableArrayList("featureSteps");
        }
        // The inherited device is both where the command is sent and what events are matched
        // against, so without it the screen closes before any view is bound.
        if (device == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.setup);
        findViewById(R.id.blueCurves).setVisibility(View.GONE);

        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(getString(R.string.batchPairing));
        button = findViewById(R.id.button);
        button.setText(R.string.connect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends a fresh command, which is what makes the retry label shown after
                // a failure work.
                pairLoRaChildren();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /** The serial numbers of the radio modules of the garden and the pool. */
    private ArrayList<String> loRaChildren() {
        // Garden products come first, then pool products; the list is empty when neither is set.
        ArrayList<String> serialNumbers = new ArrayList<>();
        ArrayList<Product> products = new ArrayList<>();
        if (connectedGarden != null) {
            products.addAll(connectedGarden.getProducts());
        }
        if (connectedPool != null) {
            products.addAll(connectedPool.getProducts());
        }
        for (Product p : products) {
            // A module listed by both the garden and the pool is added once, since its serial
            // number is already in the result.
            if (p.isLoRaChild() && !serialNumbers.contains(p.manufacturerData.getSN())) {
                serialNumbers.add(p.manufacturerData.getSN());
            }
        }
        return serialNumbers;
    }

    private void pairLoRaChildren() {
        // The busy indicator stays on until onProductEvent receives a type 4 or type 1 event for
        // this device.
        showBusy(true);
        CommandeAssociation commandeAssociation = new CommandeAssociation();
        commandeAssociation.mbAssociation = true;
        commandeAssociation.mTblAssocieDissocie.addAll(loRaChildren());
        device.association(commandeAssociation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event) {
        // Events that come while the screen is paused, and events about other products, are
        // dropped and not acted on later.
        if (!isResumed || event.product == null || !event.product.equals(device)) {
            return;
        }
        // Success needs a type 4 event whose body says paired is true; a type 4 with no body or
        // with paired false falls through to the failure branch.
        if (event.type == 4 && event.body != null && event.body.getBoolean("paired")) {
            showBusy(false);
            SoundPlayer.getInstance().playSound(true);
            Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
            // Clearing the task means that going back from the next step cannot return to this
            // pairing screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
            intent.putExtra("batchPairingDone", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            finish();
        } else if (event.type == 4 || event.type == 1) {
            // A type 4 without a true paired flag and a type 1 event both end here as a failure;
            // any other type is ignored and leaves the busy indicator on.
            showBusy(false);
            SoundPlayer.getInstance().playSound(false);
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.pairingFailed));
            button.setText(R.string.retry);
        }
    }
}
